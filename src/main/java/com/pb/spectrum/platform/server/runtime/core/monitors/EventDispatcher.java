/*
 * Contract for sending an arbitrary event object onward.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

public interface EventDispatcher
{

    void dispatch(Object event);

}
