/*
 * Defines cleanup, which ConcreteActivityLocation implements to undo a location override.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

public interface ActivityInterfaceLocation
{
	void cleanup();
}
