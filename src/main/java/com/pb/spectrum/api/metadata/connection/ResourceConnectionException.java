/*
 * Checked exception for resource connection failures, built from a message, a cause, or both.
 */
package com.pb.spectrum.api.metadata.connection;

public class ResourceConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResourceConnectionException(String message)
	{
		super(message);
	}

	public ResourceConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ResourceConnectionException(Throwable cause)
	{
		super(cause);
	}
}
