package com.pb.spectrum.api.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC driver that a module declares as a bean: it is deployed with the module and undeployed with it.
 */
public class DeployedJdbcDriver
{
	private String name;
	private String connectionStringTemplate;
	private String jdbcDriverClassName;
	private String storedProcedureClassName;
	private List<String> driverPaths = new ArrayList<>();
	private List<Parameter> parameters = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getConnectionStringTemplate()
	{
		return connectionStringTemplate;
	}

	public void setConnectionStringTemplate(String connectionStringTemplate)
	{
		this.connectionStringTemplate = connectionStringTemplate;
	}

	public String getJdbcDriverClassName()
	{
		return jdbcDriverClassName;
	}

	public void setJdbcDriverClassName(String jdbcDriverClassName)
	{
		this.jdbcDriverClassName = jdbcDriverClassName;
	}

	public String getStoredProcedureClassName()
	{
		return storedProcedureClassName;
	}

	public void setStoredProcedureClassName(String storedProcedureClassName)
	{
		this.storedProcedureClassName = storedProcedureClassName;
	}

	/**
	 * @return the paths of the driver's jars; they may hold ${property} references
	 */
	public List<String> getDriverPaths()
	{
		return driverPaths;
	}

	public void setDriverPaths(List<String> driverPaths)
	{
		this.driverPaths = driverPaths;
	}

	public List<Parameter> getParameters()
	{
		return parameters;
	}

	public void setParameters(List<Parameter> parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * A parameter of the connection string template: its name and the token that stands for it.
	 */
	public static class Parameter
	{
		private String name;
		private String token;

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getToken()
		{
			return token;
		}

		public void setToken(String token)
		{
			this.token = token;
		}
	}
}
