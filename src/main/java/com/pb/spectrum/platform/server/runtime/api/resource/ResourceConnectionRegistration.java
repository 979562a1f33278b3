/*
 * A mutable bean describing one resource connection type: its name, factory class name,
 * description, security type, an internal flag, a live factory instance and its property metadata.
 * Several fields can only be set and have no getter. The properties list is never null, because it
 * starts empty and a null argument is replaced.
 */
package com.pb.spectrum.platform.server.runtime.api.resource;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.config.api.connection.DescriptionMetadata;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;

import java.util.ArrayList;
import java.util.List;

public class ResourceConnectionRegistration
{
	private String connectionName;
	/**
	 * The class name is kept as a string beside the factory instance, so the two can be set
	 * separately.
	 */
	private String connectionFactoryClass;
	private DescriptionMetadata description;
	private String carConnectionName;
	private String securityType;
	private boolean internal;
	/**
	 * The instance that callers read back through getFactory. Nothing here ties it to the class
	 * name above.
	 */
	private ResourceConnectionFactory factory;
	/**
	 * Starts empty so a registration that never receives properties still holds a list.
	 */
	private List<PropertyMetadata> properties = new ArrayList<>();

	public String getConnectionName()
	{
		return connectionName;
	}

	public void setConnectionName(String connectionName)
	{
		this.connectionName = connectionName;
	}

	public String getConnectionFactoryClass()
	{
		return connectionFactoryClass;
	}

	public void setConnectionFactoryClass(String connectionFactoryClass)
	{
		this.connectionFactoryClass = connectionFactoryClass;
	}

	public void setDescription(DescriptionMetadata description)
	{
		this.description = description;
	}

	public void setCarConnectionName(String carConnectionName)
	{
		this.carConnectionName = carConnectionName;
	}

	public void setSecurityType(String securityType)
	{
		this.securityType = securityType;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public ResourceConnectionFactory getFactory()
	{
		return factory;
	}

	public void setFactory(ResourceConnectionFactory factory)
	{
		this.factory = factory;
	}

	public void setProperties(List<PropertyMetadata> properties)
	{
		// A non-null list is stored as given, not copied, so later changes the caller makes to it
		// show through here.
		this.properties = properties != null ? properties : new ArrayList<>();
	}
}
