/*
 * Delivers a Notification as one plain-text UTF-8 mail. send first cleans the destination list and
 * returns quietly if nothing is left. It then builds a new JavaMail session from the host, port
 * and timeouts and sends through Transport. Mail errors surface as
 * NotificationConfigurationException. The setters replace the defaults for host, port and sender.
 */
package com.pb.spectrum.platform.server.runtime.core.notification.impl;

import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends notifications as plain-text mail through the SMTP host of the settings (mail.smtp.host, mail.smtp.port,
 * mail.from), one message to all destinations.
 */
public class SmtpNotificationConfigurationProvider implements NotificationConfigurationProvider
{
	private static final Logger logger = LoggerFactory.getLogger(SmtpNotificationConfigurationProvider.class);
	/**
	 * Milliseconds, used for both connecting and reading, so a stalled SMTP server fails a send
	 * after about 30 seconds instead of blocking it.
	 */
	private static final int TIMEOUT = 30000;

	private String host = "localhost";
	private int port = 25;
	private String from = "spectrum@localhost";

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	@Override
	public void send(Notification notification) throws NotificationConfigurationException
	{
		// Keeps only trimmed, non-blank addresses, drops duplicates and keeps first-seen order: "
		// ops ", "ops" and "" leave just "ops".
		Set<String> destinations = new LinkedHashSet<>();
		if (notification.getDestinations() != null)
		{
			for (String destination : notification.getDestinations())
			{
				if (destination != null && !destination.trim().isEmpty())
				{
					destinations.add(destination.trim());
				}
			}
		}
		if (destinations.isEmpty())
		{
			logger.debug("Notification '{}' has no destination: not sent", notification.getSubject());
			// Having no destination is not an error, and the caller sees the same normal return as
			// for a sent mail.
			return;
		}
		Properties properties = new Properties();
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", String.valueOf(port));
		properties.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT));
		properties.put("mail.smtp.timeout", String.valueOf(TIMEOUT));
		try
		{
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			message.setFrom(new InternetAddress(from));
			// All recipients go on one To line. A malformed address makes parse throw, which fails
			// the whole send.
			message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(String.join(",", destinations)));
			message.setSubject(oneLine(notification.getSubject()), "UTF-8");
			message.setSentDate(new Date());
			message.setText(notification.getMessage() != null ? notification.getMessage() : "", "UTF-8");
			Transport.send(message);
			logger.debug("Notification '{}' sent to {}", notification.getSubject(), destinations);
		}
		catch (MessagingException e)
		{
			throw new NotificationConfigurationException(e);
		}
	}

	private static String oneLine(String text)
	{
		// Each run of CR and LF becomes one space, so "Job failed\r\nretry" becomes "Job failed
		// retry"; a null subject becomes empty.
		return text != null ? text.replaceAll("[\r\n]+", " ") : "";
	}
}
