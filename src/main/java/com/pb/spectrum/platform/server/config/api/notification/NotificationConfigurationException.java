/*
 * Checked exception that wraps the cause of a failure to send a notification.
 */
package com.pb.spectrum.platform.server.config.api.notification;

public class NotificationConfigurationException extends Exception
{
	public NotificationConfigurationException(Throwable cause)
	{
		super(cause);
	}
}
