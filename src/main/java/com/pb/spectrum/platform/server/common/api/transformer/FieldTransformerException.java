/*
 * An unchecked exception declared by FieldTransformer.transform and FieldTransformerFactory; its
 * constructors pass the message and cause to RuntimeException.
 */
package com.pb.spectrum.platform.server.common.api.transformer;

public class FieldTransformerException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public FieldTransformerException(String message)
	{
		super(message);
	}

	public FieldTransformerException(Throwable cause)
	{
		super(cause);
	}

	public FieldTransformerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
