/*
 * Cancels a dataflow process by its id and offers a stop that takes no arguments.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow;

public interface DataflowRuntimeProvider
{
	void cancel(String processId) throws DataflowRuntimeException;

	void stop();
}
