/*
 * Start and end hooks of a component; stop defaults to doing nothing.
 */
package com.pb.spectrum.api.lifecycle;

public interface Lifecycle
{
	void initialize() throws Exception;

	void deinitialize();

	default void stop()
	{
	}
}
