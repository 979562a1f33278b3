/*
 * A serializable field transformer definition bound from XML by JAXB: a required name attribute
 * and an optional settings element.
 */
package com.pb.spectrum.platform.server.common.api.transformer;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * FIELD access makes JAXB write the private fields directly, which is the only way they get
 * values, since the class has no setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldTransformerDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlElement(name = "settings")
	private String settings;

	public FieldTransformerDefinition()
	{
	}

	public String getName()
	{
		return name;
	}

	public String getSettings()
	{
		return settings;
	}

	@Override
	public String toString()
	{
		return "FieldTransformerDefinition[name=" + name + "]";
	}
}
