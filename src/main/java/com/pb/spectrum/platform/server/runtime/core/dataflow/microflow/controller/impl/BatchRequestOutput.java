package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

/**
 * Represents sink upon which BatchRequests may be added to
 * process by the server.
 *
 */
public interface BatchRequestOutput {

	/**
	 * Adds a BatchRequest.  A <code>null</code> parameter is ok to signal that the server
	 * should close as there is no more data.
	 * @param batchRequest BatchRequest to add
	 */
	public void add(BatchRequest batchRequest);
}
