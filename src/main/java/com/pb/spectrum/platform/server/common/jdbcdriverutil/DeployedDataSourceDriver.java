package com.pb.spectrum.platform.server.common.jdbcdriverutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A JDBC driver found in a deployed ".jdbc" folder or jar: its driver class and the jars that hold it.
 */
public class DeployedDataSourceDriver implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final String jdbcDriverClassName;
	private final String connectionStringTemplate;
	private final List<String> driverUrls;

	public DeployedDataSourceDriver(String id, String name, String jdbcDriverClassName, String connectionStringTemplate,
			List<String> driverUrls)
	{
		this.id = id;
		this.name = name;
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.connectionStringTemplate = connectionStringTemplate;
		this.driverUrls = Collections.unmodifiableList(new ArrayList<>(driverUrls));
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getJdbcDriverClassName()
	{
		return jdbcDriverClassName;
	}

	public String getConnectionStringTemplate()
	{
		return connectionStringTemplate;
	}

	/**
	 * @return the URLs of the driver's jars
	 */
	public List<String> getDriverUrls()
	{
		return driverUrls;
	}
}
