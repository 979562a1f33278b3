package com.pb.spectrum.platform.server.config.api.notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mutable, serializable message with a subject, a message body and a list of destination
 * strings.
 */
public class Notification implements Serializable
{
	private String subject;

	private String message;

	private List<String> destinations = new ArrayList<>();

	/**
	 * Keeps the empty destination list, so getDestinations never returns null until a null is set.
	 */
	public Notification()
	{
	}

	public Notification(String subject, String message, List<String> destinations)
	{
		this.subject = subject;
		this.message = message;
		// Stores the caller's list reference itself; a null here replaces the default empty list.
		this.destinations = destinations;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public List<String> getDestinations()
	{
		return destinations;
	}

	public void setDestinations(List<String> destinations)
	{
		this.destinations = destinations;
	}
}
