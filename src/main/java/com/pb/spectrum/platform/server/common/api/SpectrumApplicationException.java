/*
 * An unchecked exception that can carry a message, a cause or both; each constructor passes its
 * arguments unchanged to RuntimeException.
 */
package com.pb.spectrum.platform.server.common.api;

public class SpectrumApplicationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public SpectrumApplicationException(String message)
	{
		super(message);
	}

	public SpectrumApplicationException(Throwable cause)
	{
		super(cause);
	}

	public SpectrumApplicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
