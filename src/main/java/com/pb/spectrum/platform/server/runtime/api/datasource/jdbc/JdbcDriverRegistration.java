/*
 * Carries the registration of one JDBC driver: id, name, description, driver class name,
 * connection string template, flags for auto deployment and stored procedure support, its
 * parameters, a stored procedure class name, driver URLs and a class loader. Every field is set
 * once in the constructor and only read afterwards. The two lists are copied there, but the
 * getters return those copies themselves, so changes a caller makes through them show in this
 * registration.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;

import java.util.ArrayList;
import java.util.List;

public class JdbcDriverRegistration
{
	private final String id;
	private final String name;
	private final String description;
	private final String jdbcDriverClassName;
	private final String connectionStringTemplate;
	private final boolean autoDeployed;
	private final boolean supportsStoredProcedures;
	private final List<JdbcDriverParameter> parameters;
	private final String storedProcedureClassName;
	private final List<DataSourceDriverURL> driverURLs;
	/**
	 * Only stored and returned here; no method of this class uses it.
	 */
	private final ClassLoader classLoader;

	public JdbcDriverRegistration(String id, String name, String description, String jdbcDriverClassName,
			String connectionStringTemplate, boolean autoDeployed, boolean supportsStoredProcedures,
			List<JdbcDriverParameter> parameters, String storedProcedureClassName,
			List<DataSourceDriverURL> driverURLs, ClassLoader classLoader)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.connectionStringTemplate = connectionStringTemplate;
		this.autoDeployed = autoDeployed;
		this.supportsStoredProcedures = supportsStoredProcedures;
		// Copying means later changes to the caller's list do not reach this registration, and a
		// null list becomes empty so getParameters never returns null.
		this.parameters = parameters != null ? new ArrayList<>(parameters) : new ArrayList<>();
		this.storedProcedureClassName = storedProcedureClassName;
		// Same rule as the parameters: copied, with null turned into an empty list.
		this.driverURLs = driverURLs != null ? new ArrayList<>(driverURLs) : new ArrayList<>();
		this.classLoader = classLoader;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getJdbcDriverClassName()
	{
		return jdbcDriverClassName;
	}

	public String getConnectionStringTemplate()
	{
		return connectionStringTemplate;
	}

	public boolean isAutoDeployed()
	{
		return autoDeployed;
	}

	public boolean isSupportsStoredProcedures()
	{
		return supportsStoredProcedures;
	}

	public List<JdbcDriverParameter> getParameters()
	{
		return parameters;
	}

	public String getStoredProcedureClassName()
	{
		return storedProcedureClassName;
	}

	public List<DataSourceDriverURL> getDriverURLs()
	{
		return driverURLs;
	}

	public ClassLoader getClassLoader()
	{
		return classLoader;
	}
}
