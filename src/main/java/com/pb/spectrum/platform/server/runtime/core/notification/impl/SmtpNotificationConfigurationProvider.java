package com.pb.spectrum.platform.server.runtime.core.notification.impl;

import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends notifications as plain-text mail through the SMTP host of the settings (mail.smtp.host, mail.smtp.port,
 * mail.from), one message to all destinations.
 */
public class SmtpNotificationConfigurationProvider implements NotificationConfigurationProvider
{
	private static final Logger logger = LoggerFactory.getLogger(SmtpNotificationConfigurationProvider.class);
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
			return;
		}
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			expect(in, 220);
			command(in, out, "HELO localhost", 250);
			command(in, out, "MAIL FROM:<" + from + ">", 250);
			for (String destination : destinations)
			{
				command(in, out, "RCPT TO:<" + destination + ">", 250);
			}
			command(in, out, "DATA", 354);
			StringBuilder message = new StringBuilder();
			message.append("From: ").append(from).append("\r\n");
			message.append("To: ").append(String.join(", ", destinations)).append("\r\n");
			message.append("Subject: ").append(oneLine(notification.getSubject())).append("\r\n");
			message.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
			message.append("MIME-Version: 1.0\r\n");
			message.append("Content-Type: text/plain; charset=UTF-8\r\n");
			message.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
			String body = notification.getMessage() != null ? notification.getMessage() : "";
			for (String line : body.split("\r?\n", -1))
			{
				// dot-stuffing (RFC 5321 4.5.2)
				message.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
			}
			message.append(".");
			command(in, out, message.toString(), 250);
			command(in, out, "QUIT", 221);
			logger.debug("Notification '{}' sent to {}", notification.getSubject(), destinations);
		}
		catch (IOException e)
		{
			throw new NotificationConfigurationException(e);
		}
	}

	private static String oneLine(String text)
	{
		return text != null ? text.replaceAll("[\r\n]+", " ") : "";
	}

	private static void command(BufferedReader in, Writer out, String command, int expected) throws IOException
	{
		out.write(command + "\r\n");
		out.flush();
		expect(in, expected);
	}

	/**
	 * Reads one (possibly multi-line) reply and checks its code.
	 */
	private static void expect(BufferedReader in, int expected) throws IOException
	{
		String line;
		do
		{
			line = in.readLine();
			if (line == null)
			{
				throw new IOException("SMTP server closed the connection");
			}
		}
		while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(String.valueOf(expected)))
		{
			throw new IOException("SMTP server replied '" + line + "', expected " + expected);
		}
	}
}
