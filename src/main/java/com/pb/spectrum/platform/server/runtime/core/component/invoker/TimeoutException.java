/*
 * Checked exception that carries only a message.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

public class TimeoutException extends Exception
{

	/**
	 * Constructor for TimeoutException.
	 */
	public TimeoutException(String message)
	{
		super(message);
	}

}
