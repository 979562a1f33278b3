/*
 * JAXB-bound description of one connection declared in resource connection metadata. It holds the
 * connection name, factory class, description, security type and config properties, each read from
 * a hyphenated child element. Values come only from unmarshalling. Repeated config-property
 * elements are collected in document order into a list that starts out empty.
 */
package com.pb.spectrum.platform.server.config.api.connection.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionDefinition
{
	@XmlElement(name = "connection-name")
	private String connectionName;

	@XmlElement(name = "connection-factory-class")
	private String connectionFactoryClass;

	@XmlElement(name = "description")
	private String description;

	@XmlElement(name = "security-type")
	private String securityType;

	@XmlElement(name = "config-property")
	private List<ResourceConnectionConfigProperty> configProperty = new ArrayList<>();

	public String getConnectionName()
	{
		return connectionName;
	}

	public String getConnectionFactoryClass()
	{
		return connectionFactoryClass;
	}

	public String getDescription()
	{
		return description;
	}

	public String getSecurityType()
	{
		return securityType;
	}

	public List<ResourceConnectionConfigProperty> getConfigProperty()
	{
		// Returns the live list rather than a copy.
		return configProperty;
	}
}
