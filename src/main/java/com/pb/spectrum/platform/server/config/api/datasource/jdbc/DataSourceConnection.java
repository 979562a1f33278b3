/*
 * Holds one named data source connection: a name, a driver name and a map of string options. JAXB
 * fills it through its fields from a dataSourceConnection element, since the class has getters but
 * no setters.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataSourceConnection")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceConnection implements Serializable
{
	private String name;

	private String driverName;

	private Map<String, String> options = new HashMap<>();

	/**
	 * JAXB needs this no-argument constructor to create instances before it fills the fields.
	 */
	private DataSourceConnection()
	{
	}

	public String getName()
	{
		return name;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public Map<String, String> getOptions()
	{
		// Returns the live map, so changes made through it alter this connection.
		return options;
	}
}
