/*
 * JAXB-bound schema field whose name and type are XML attributes; the type is kept as a plain name
 * string.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Field implements Serializable
{
	private static final long serialVersionUID = 1L;

	static final String DEFAULT_TYPE = "string";

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "type")
	private String type;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setType(ConcreteFieldType type)
	{
		// Stores only the type's name; null clears it.
		this.type = type != null ? type.getName() : null;
	}

	String getTypeName()
	{
		// Blank or missing types read as "string", and others are trimmed: " int " gives "int".
		return type != null && type.trim().length() > 0 ? type.trim() : DEFAULT_TYPE;
	}
}
