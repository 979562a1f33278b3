/*
 * A checked exception that can turn itself into an error response.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceGatewayException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceGatewayException(Throwable cause)
	{
		super(cause);
	}

	public ServiceResponse toResponse()
	{
		Throwable error = this;
		// Walks to the deepest cause. The self-reference check stops a cause that points to itself
		// from looping forever.
		while (error.getCause() != null && error.getCause() != error)
		{
			error = error.getCause();
		}
		ServiceResponse response = new ServiceResponse();
		// Prefers the root cause's message. When that is null it falls back to toString, which
		// gives at least the class name.
		response.setError(error.getMessage() != null ? error.getMessage() : error.toString());
		return response;
	}
}
