/*
 * A checked exception for type runtime errors that carries only a message.
 */
package com.pb.spectrum.platform.server.runtime.api.type;

public class TypeRuntimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TypeRuntimeException(String message)
	{
		super(message);
	}
}
