/*
 * Binds one process flow to the XML root element processFlow: its name as an attribute, and its
 * activities, transitions and notifications as lists, each wrapped in its own container element.
 * Through Version, the name is what DefinitionFolder matches on when it looks a process flow up.
 * DefinitionFolder.read sets the name from the file name when the attribute is blank.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "processFlow")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessFlowVersionDefinition implements Version, Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String name;

	@XmlElementWrapper(name = "activities")
	@XmlElement(name = "activity")
	private List<ProcessFlowActivityDefinition> activities = new ArrayList<>();

	@XmlElementWrapper(name = "transitions")
	@XmlElement(name = "transition")
	private List<ProcessFlowTransitionDefinition> transitions = new ArrayList<>();

	@XmlElementWrapper(name = "notifications")
	@XmlElement(name = "notification")
	private List<NotificationDefinition> notifications = new ArrayList<>();

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Each list getter replaces a missing list with an empty one, so callers can iterate or add
	 * without a null check. The list returned is the one held, so adding to it changes this
	 * definition.
	 */
	public List<ProcessFlowActivityDefinition> getActivities()
	{
		if (activities == null)
		{
			activities = new ArrayList<>();
		}
		return activities;
	}

	public List<ProcessFlowTransitionDefinition> getTransitions()
	{
		if (transitions == null)
		{
			transitions = new ArrayList<>();
		}
		return transitions;
	}

	public List<NotificationDefinition> getNotifications()
	{
		if (notifications == null)
		{
			notifications = new ArrayList<>();
		}
		return notifications;
	}
}
