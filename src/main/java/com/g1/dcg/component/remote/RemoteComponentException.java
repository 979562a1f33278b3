/*
 * Checked exception for a remote component failure, built from a message or a cause.
 */
package com.g1.dcg.component.remote;

public class RemoteComponentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RemoteComponentException(String message)
	{
		super(message);
	}

	public RemoteComponentException(Throwable cause)
	{
		super(cause);
	}
}
