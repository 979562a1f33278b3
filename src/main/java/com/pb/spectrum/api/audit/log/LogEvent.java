/*
 * Audit event whose object id, object type and event name are fixed at construction. Extra data
 * and tags are added afterwards through additionalData and tag.
 */
package com.pb.spectrum.api.audit.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String objectId;
	private final String objectType;
	private final String event;
	/**
	 * Insertion-ordered; adding a name again replaces its value but keeps its first position.
	 */
	private final Map<String, Serializable> additionalData = new LinkedHashMap<>();
	/**
	 * Duplicates are kept.
	 */
	private final List<String> tags = new ArrayList<>();

	public LogEvent(String objectId, String objectType, String event)
	{
		this.objectId = objectId;
		this.objectType = objectType;
		this.event = event;
	}

	public void additionalData(String name, Serializable value)
	{
		additionalData.put(name, value);
	}

	public void tag(String tag)
	{
		tags.add(tag);
	}

	public String getObjectId()
	{
		return objectId;
	}

	public String getObjectType()
	{
		return objectType;
	}

	public String getEvent()
	{
		return event;
	}

	public Map<String, Serializable> getAdditionalData()
	{
		// Returns the live map, so changes made by callers show in the event.
		return additionalData;
	}

	public List<String> getTags()
	{
		return tags;
	}
}
