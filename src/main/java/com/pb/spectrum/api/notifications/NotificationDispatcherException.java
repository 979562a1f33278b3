/*
 * Checked exception wrapping the cause of a failed notification send.
 */
package com.pb.spectrum.api.notifications;

public class NotificationDispatcherException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NotificationDispatcherException(Throwable cause)
	{
		super(cause);
	}
}
