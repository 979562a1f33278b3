/*
 * Describes a JDBC data source driver and maps it to and from a dataSourceDriver XML element
 * through its fields. It records the driver's identity and description, its JDBC class name, a
 * connection string template, two flags, a stored-procedure class name, a list of named parameters
 * and a list of driver URLs. Each getter returns the stored value and each setter replaces it,
 * including whole list references. The nested Parameter links each connection parameter's name to
 * the token it stands for in the template.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataSourceDriver")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceDriver implements Serializable
{
	private String id;

	private String name;

	private String description;

	private String jdbcDriverClassName;

	private String connectionStringTemplate;

	/**
	 * Kept as a plain flag; nothing in this class acts on it.
	 */
	private boolean autoDeployed;

	private boolean supportsStoredProcedures;

	private String storedProcedureClassName;

	/**
	 * In XML the list sits inside one parameters element, with one parameter child per entry; it
	 * starts empty rather than null.
	 */
	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameter")
	private List<Parameter> parameters = new ArrayList<>();

	/**
	 * In XML the list sits inside one driverURLs element, with one driverURL child per
	 * DataSourceDriverURL.
	 */
	@XmlElementWrapper(name = "driverURLs")
	@XmlElement(name = "driverURL")
	private List<DataSourceDriverURL> driverURLs = new ArrayList<>();

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getJdbcDriverClassName()
	{
		return jdbcDriverClassName;
	}

	public void setJdbcDriverClassName(String jdbcDriverClassName)
	{
		this.jdbcDriverClassName = jdbcDriverClassName;
	}

	public String getConnectionStringTemplate()
	{
		return connectionStringTemplate;
	}

	public void setConnectionStringTemplate(String connectionStringTemplate)
	{
		this.connectionStringTemplate = connectionStringTemplate;
	}

	public boolean isAutoDeployed()
	{
		return autoDeployed;
	}

	public void setAutoDeployed(boolean autoDeployed)
	{
		this.autoDeployed = autoDeployed;
	}

	public boolean isSupportsStoredProcedures()
	{
		return supportsStoredProcedures;
	}

	public void setSupportsStoredProcedures(boolean supportsStoredProcedures)
	{
		this.supportsStoredProcedures = supportsStoredProcedures;
	}

	public String getStoredProcedureClassName()
	{
		return storedProcedureClassName;
	}

	public void setStoredProcedureClassName(String storedProcedureClassName)
	{
		this.storedProcedureClassName = storedProcedureClassName;
	}

	public List<Parameter> getParameters()
	{
		return parameters;
	}

	/**
	 * Stores the given list reference itself, so later changes by the caller show through; passing
	 * null makes getParameters return null.
	 */
	public void setParameters(List<Parameter> parameters)
	{
		this.parameters = parameters;
	}

	public List<DataSourceDriverURL> getDriverURLs()
	{
		return driverURLs;
	}

	/**
	 * Like setParameters, this keeps the caller's list reference, and null is stored as given.
	 */
	public void setDriverURLs(List<DataSourceDriverURL> driverURLs)
	{
		this.driverURLs = driverURLs;
	}

	/**
	 * A connection parameter of the driver: its name and the token it replaces in the connection string template.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Parameter implements Serializable
	{
		/**
		 * Bound as an attribute on the parameter element, as is token below.
		 */
		@XmlAttribute
		private String name;

		@XmlAttribute
		private String token;

		/**
		 * Private no-argument constructor for JAXB; code builds instances through the two-argument
		 * constructor.
		 */
		private Parameter()
		{
		}

		public Parameter(String name, String token)
		{
			this.name = name;
			this.token = token;
		}

		public String getName()
		{
			return name;
		}

		public String getToken()
		{
			return token;
		}
	}
}
