/*
 * Holds one name that JAXB reads from the required name attribute of an XML element; code reads it
 * through its getter.
 */
package com.g1.dcg.stage.nested;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * With field access JAXB sets the private field itself, so the class needs no setter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IterationField implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "name", required = true)
	private String name;

	public String getName()
	{
		return name;
	}
}
