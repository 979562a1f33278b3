/*
 * Unchecked, so callers need not declare it; built from a message or a cause.
 */
package com.pb.spectrum.platform.server.runtime.api.fileserver;

public class FileServerRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public FileServerRuntimeException(String message)
	{
		super(message);
	}

	public FileServerRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
