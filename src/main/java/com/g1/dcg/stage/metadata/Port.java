/*
 * JAXB-bound port: a name, optional and malformed flags and a schema of fields. StageInterface
 * compares ports through checkEquivalent, which looks only at name and schema.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Port implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "name", required = true)
	private String name;

	/**
	 * Missing attributes leave both flags false.
	 */
	@XmlAttribute(name = "optional")
	private boolean optional;

	@XmlAttribute(name = "malformed")
	private boolean malformed;

	@XmlElement(name = "schema")
	private Schema schema;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isOptional()
	{
		return optional;
	}

	public boolean isMalformed()
	{
		return malformed;
	}

	public Schema getSchema()
	{
		// Created lazily, so callers and checkEquivalent never get null, even when the XML had no
		// schema element.
		if (schema == null)
		{
			schema = new Schema();
		}
		return schema;
	}

	public void setSchema(Schema schema)
	{
		this.schema = schema;
	}

	boolean checkEquivalent(Port other)
	{
		// Names are trimmed and a null name counts as empty, so " in " matches "in"; the optional
		// and malformed flags are ignored.
		return other != null && trimmed(name).equals(trimmed(other.name)) && getSchema().checkEquivalent(other.getSchema());
	}

	private static String trimmed(String value)
	{
		return value != null ? value.trim() : "";
	}
}
