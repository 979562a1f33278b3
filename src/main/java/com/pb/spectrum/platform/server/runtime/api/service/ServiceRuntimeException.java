/*
 * An unchecked wrapper for a failure while a service runs.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ServiceRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
