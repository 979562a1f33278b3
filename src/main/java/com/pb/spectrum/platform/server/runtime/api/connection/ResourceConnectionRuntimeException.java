/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package com.pb.spectrum.platform.server.runtime.api.connection;

public class ResourceConnectionRuntimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResourceConnectionRuntimeException(String message)
	{
		super(message);
	}
}
