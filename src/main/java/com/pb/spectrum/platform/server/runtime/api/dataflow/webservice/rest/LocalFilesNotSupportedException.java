/*
 * Unchecked exception built from a message alone; it can be caught as a DataflowRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;

public class LocalFilesNotSupportedException extends DataflowRuntimeException
{
	private static final long serialVersionUID = 1L;

	public LocalFilesNotSupportedException(String message)
	{
		super(message);
	}
}
