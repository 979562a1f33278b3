/*
 * Holds one JDBC data source connection: its name, its driver name, a map of options and a list of
 * driver parameters. The options map is this object's own copy of the constructor's map, but
 * getOptions and getProperties hand out the live collections, so a caller's changes to them change
 * this connection.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcDataSourceConnection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String driverName;
	private final Map<String, String> options;
	private final List<JdbcDriverParameter> properties = new ArrayList<>();

	public JdbcDataSourceConnection(String name, String driverName, Map<String, String> options)
	{
		this.name = name;
		this.driverName = driverName;
		// A null map becomes an empty one, so getOptions and addOption never meet null.
		this.options = options != null ? new HashMap<>(options) : new HashMap<>();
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
		return options;
	}

	public void addOption(String name, String value)
	{
		options.put(name, value);
	}

	public List<JdbcDriverParameter> getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Only the option keys are printed, never their values.
		return "JdbcDataSourceConnection[name=" + name + ", driverName=" + driverName + ", options="
				+ options.keySet() + "]";
	}
}
