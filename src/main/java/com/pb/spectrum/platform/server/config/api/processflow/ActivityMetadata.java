/*
 * Serializable activity metadata: a name, a type string and an ActivityInterface. A mutable bean
 * filled through its setters.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

public class ActivityMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private ActivityInterface activityInterface;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Only a setter is provided; the interface is stored by reference.
	 */
	public void setActivityInterface(ActivityInterface activityInterface)
	{
		this.activityInterface = activityInterface;
	}
}
