package com.g1.dcg.component.remote;

/**
 * Thrown when a remote component fails and must not be used again.
 */
public class ComponentFailureException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ComponentFailureException(Throwable cause)
	{
		super(cause);
	}
}
