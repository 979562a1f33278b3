/*
 * Holds a service's name and its option values as string attributes.
 */
package com.pb.spectrum.platform.server.config.api.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ServiceConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private Map<String, String> attributes = new HashMap<>();

	public ServiceConfiguration(String name, Map<String, String> attributes)
	{
		this.name = name;
		// Copies the given entries into its own map, so later changes to the caller's map do not
		// reach this one; null gives no attributes.
		if (attributes != null)
		{
			this.attributes.putAll(attributes);
		}
	}

	public String getName()
	{
		return name;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
