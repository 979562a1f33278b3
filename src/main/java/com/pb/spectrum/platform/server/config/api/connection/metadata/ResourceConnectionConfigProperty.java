/*
 * JAXB-bound, read-only view of one config-property entry in resource connection metadata. The
 * name, type, value and description are each read from their own child element. With no setters or
 * constructors, only unmarshalling fills these fields.
 */
package com.pb.spectrum.platform.server.config.api.connection.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionConfigProperty
{
	@XmlElement(name = "config-property-name")
	private String configPropertyName;

	@XmlElement(name = "config-property-type")
	private String configPropertyType;

	@XmlElement(name = "config-property-value")
	private String configPropertyValue;

	@XmlElement(name = "description")
	private String description;

	public String getConfigPropertyName()
	{
		return configPropertyName;
	}

	public String getConfigPropertyType()
	{
		return configPropertyType;
	}

	public String getConfigPropertyValue()
	{
		return configPropertyValue;
	}

	public String getDescription()
	{
		return description;
	}
}
