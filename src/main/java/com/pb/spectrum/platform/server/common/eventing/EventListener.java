/*
 * Callback that receives events of type T as the bus delivers them.
 */
package com.pb.spectrum.platform.server.common.eventing;

public interface EventListener<T extends Event>
{
	void handleEvent(T event);
}
