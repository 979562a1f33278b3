/*
 * Checked exception for resource manager failures, such as a failing close.
 */
package com.g1.dcg.component.resource;

public class ResourceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResourceException(String message)
	{
		super(message);
	}

	public ResourceException(Throwable cause)
	{
		super(cause);
	}
}
