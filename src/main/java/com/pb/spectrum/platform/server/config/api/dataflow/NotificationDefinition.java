/*
 * Serializable, JAXB-bound notification: the event types that trigger it, destination strings, and
 * subject and message templates, each read from child elements.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class NotificationDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "eventType")
	private List<EventType> eventTypes = new ArrayList<>();

	@XmlElement(name = "destination")
	private List<String> destinations = new ArrayList<>();

	@XmlElement(name = "subject")
	private String subjectTemplate;

	@XmlElement(name = "message")
	private String messageTemplate;

	public List<EventType> getEventTypes()
	{
		if (eventTypes == null)
		{
			eventTypes = new ArrayList<>();
		}
		return eventTypes;
	}

	public List<String> getDestinations()
	{
		// Unlike getEventTypes, this returns a copy, so adding to the result never changes the
		// stored destinations. Null yields an empty list.
		return (destinations != null) ? new ArrayList<>(destinations) : new ArrayList<>();
	}

	public String getSubjectTemplate()
	{
		return subjectTemplate;
	}

	public String getMessageTemplate()
	{
		return messageTemplate;
	}
}
