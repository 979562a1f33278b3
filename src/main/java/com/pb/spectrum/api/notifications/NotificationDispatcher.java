/*
 * Sends one notification message, failing with NotificationDispatcherException.
 */
package com.pb.spectrum.api.notifications;

public interface NotificationDispatcher
{
	void send(NotificationMessage message) throws NotificationDispatcherException;
}
