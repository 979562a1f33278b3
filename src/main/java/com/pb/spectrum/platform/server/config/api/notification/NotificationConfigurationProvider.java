package com.pb.spectrum.platform.server.config.api.notification;

/**
 * Sends one notification, or throws when sending fails.
 */
public interface NotificationConfigurationProvider
{
	void send(Notification notification) throws NotificationConfigurationException;
}
