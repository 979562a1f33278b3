/*
 * Checked exception of the type manager and converter factory, built from a message or a cause.
 */
package com.g1.dcg.stage.type;

public class TypeConverterException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TypeConverterException(String message)
	{
		super(message);
	}

	public TypeConverterException(Throwable cause)
	{
		super(cause);
	}
}
