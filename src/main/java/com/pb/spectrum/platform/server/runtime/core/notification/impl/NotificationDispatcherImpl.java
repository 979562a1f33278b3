/*
 * Adapts the public notification API to the configuration provider. It copies a message's subject,
 * body and destinations into a Notification and hands it to the provider to send. Any failure
 * comes back as a NotificationDispatcherException.
 */
package com.pb.spectrum.platform.server.runtime.core.notification.impl;

import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationDispatcherException;
import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;

public class NotificationDispatcherImpl implements NotificationDispatcher
{
    private NotificationConfigurationProvider notificationConfigurationProvider;

    public void setNotificationConfigurationProvider(NotificationConfigurationProvider notificationConfigurationProvider)
    {
        this.notificationConfigurationProvider = notificationConfigurationProvider;
    }

    @Override
    public void send(NotificationMessage message) throws NotificationDispatcherException
    {
        // Built before the try, so a failure reading the message propagates unwrapped.
        Notification notification = new Notification(message.getSubject(), message.getMessage(), message.getDestinations());
        try
        {
            notificationConfigurationProvider.send(notification);
        }
        catch (Throwable t)
        {
            // Catches Throwable, so even Errors reach callers wrapped in the checked exception
            // type.
            throw new NotificationDispatcherException(t);
        }
    }
}
