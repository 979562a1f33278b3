/*
 * Persisted form of one named resource connection, bound to XML by JAXB directly through its
 * fields. The connection type is stored flattened as a factory class and a type name, and it is
 * rebuilt into a ResourceConnectionType on request. Option values are kept as strings.
 */
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A named connection of a resource connection type, with its option values. In XML:
 * &lt;resourceConnectionDefinition&gt;&lt;name/&gt;&lt;connectionFactoryClass/&gt;&lt;connectionType/&gt;
 * &lt;options&gt;&lt;option name="..."&gt;value&lt;/option&gt;&lt;/options&gt;&lt;/resourceConnectionDefinition&gt;
 */
@XmlRootElement(name = "resourceConnectionDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionDefinition implements Serializable
{
	private String name;

	private String connectionFactoryClass;

	private String connectionType;

	@XmlElementWrapper(name = "options")
	@XmlElement(name = "option")
	private List<OptionValue> options = new ArrayList<>();

	/**
	 * JAXB needs this no-argument constructor when unmarshalling; it then fills the fields
	 * directly.
	 */
	public ResourceConnectionDefinition()
	{
	}

	/**
	 * Only the type's factory class and name are copied out, not the type object itself. Options
	 * start as an empty list.
	 */
	public ResourceConnectionDefinition(String name, ResourceConnectionType type)
	{
		this.name = name;
		this.connectionFactoryClass = type.getConnectionFactoryClass();
		this.connectionType = type.getName();
	}

	public String getName()
	{
		return name;
	}

	public ResourceConnectionType getResourceConnectionType()
	{
		// Each call builds a new type object from the two stored strings.
		return new ResourceConnectionType(connectionFactoryClass, connectionType);
	}

	public List<OptionValue> getOptions()
	{
		// Returns the live list, so options are added to or removed from this definition directly.
		return options;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class OptionValue implements Serializable
	{
		@XmlAttribute
		private String name;

		@XmlValue
		private String value;

		public OptionValue()
		{
		}

		public OptionValue(String name, Serializable value)
		{
			this.name = name;
			// Values are reduced to their toString form so they fit XML text. As a result getValue
			// returns a String, not the object that was passed in.
			this.value = value == null ? null : value.toString();
		}

		public String getName()
		{
			return name;
		}

		public Serializable getValue()
		{
			return value;
		}
	}
}
