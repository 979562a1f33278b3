/*
 * JAXB-bound stage option with a required name and an optional default value; it has no setters,
 * so JAXB fills its fields directly from the attributes.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Option implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "defaultValue")
	private String defaultValue;

	public String getName()
	{
		return name;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}
}
