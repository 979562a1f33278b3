/*
 * Checked exception for scheduling failures, built from a message or a cause.
 */
package com.pb.spectrum.api.scheduling;

public class ScheduleException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ScheduleException(String message)
	{
		super(message);
	}

	public ScheduleException(Throwable cause)
	{
		super(cause);
	}
}
