/*
 * Checked, so callers must catch or declare it; it carries a message, a cause, or both.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

public class JobRuntimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JobRuntimeException(String message)
	{
		super(message);
	}

	public JobRuntimeException(Throwable cause)
	{
		super(cause);
	}

	public JobRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
