/*
 * Metadata naming a remote component and its class, with a threadsafe flag.
 */
package com.g1.dcg.component.resource;

/**
 * Resources that are instances of a remote component class.
 */
public class RemoteComponentResourceMetadata extends ResourceMetadata
{
	private String name;
	private Class<?> componentClass;
	/**
	 * A Boolean, so it may also be null, which isThreadsafe returns as is.
	 */
	private Boolean threadsafe;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Class<?> getComponentClass()
	{
		return componentClass;
	}

	public void setComponentClass(Class<?> componentClass)
	{
		this.componentClass = componentClass;
	}

	public Boolean isThreadsafe()
	{
		return threadsafe;
	}

	public void setThreadsafe(Boolean threadsafe)
	{
		this.threadsafe = threadsafe;
	}
}
