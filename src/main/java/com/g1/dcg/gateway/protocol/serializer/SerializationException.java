/*
 * Checked exception that the UTF-8 serializer raises on bad framing, encoding or content, with an
 * optional cause.
 */
package com.g1.dcg.gateway.protocol.serializer;

public class SerializationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SerializationException(String message)
	{
		super(message);
	}

	public SerializationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
