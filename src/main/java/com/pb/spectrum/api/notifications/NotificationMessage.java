/*
 * Immutable-fielded, serializable notification: a subject, a body and a list of destinations.
 */
package com.pb.spectrum.api.notifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String subject;
	private final String message;
	private final List<String> destinations;

	public NotificationMessage(String subject, String message, List<String> destinations)
	{
		this.subject = subject;
		this.message = message;
		// Copies the list, so later changes to the caller's list do not reach the message; a null
		// list makes the ArrayList constructor throw NullPointerException.
		this.destinations = new ArrayList<>(destinations);
	}

	public String getSubject()
	{
		return subject;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the message's own copy, so changes to it show in the message.
	 */
	public List<String> getDestinations()
	{
		return destinations;
	}
}
