/*
 * Bundles a driver with the address and port of the configuration server and an ordered map from
 * each driver URL to a file name. The constructor copies the map, getDriverUrls reads its keys in
 * order, and compareConfigurationAddress checks whether a given address and port name the same
 * server.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a runtime node needs to fetch a JDBC driver: the driver, the configuration server that holds its files,
 * and the file name to save each driver URL as.
 */
public class JdbcDriverDownload implements Serializable
{
	private final DataSourceDriver dataSourceDriver;
	private final String configurationAddress;
	private final int configurationPort;
	private final Map<String, String> driverUrlsToFileMap;

	public JdbcDriverDownload(DataSourceDriver dataSourceDriver, String configurationAddress, int configurationPort,
			Map<String, String> driverUrlsToFileMap)
	{
		this.dataSourceDriver = dataSourceDriver;
		this.configurationAddress = configurationAddress;
		this.configurationPort = configurationPort;
		// The copy is a LinkedHashMap, so getDriverUrls keeps the caller's key order and later
		// changes to the caller's map are not seen; a null map throws NullPointerException.
		this.driverUrlsToFileMap = new LinkedHashMap<>(driverUrlsToFileMap);
	}

	public DataSourceDriver getDataSourceDriver()
	{
		return dataSourceDriver;
	}

	public String getConfigurationAddress()
	{
		return configurationAddress;
	}

	public List<String> getDriverUrls()
	{
		// Builds a new list on each call, so changing it leaves the map unchanged.
		return new ArrayList<>(driverUrlsToFileMap.keySet());
	}

	public Map<String, String> getDriverUrlsToFileMap()
	{
		// Returns the internal map itself, not a copy.
		return driverUrlsToFileMap;
	}

	public boolean compareConfigurationAddress(String address, int port)
	{
		// A null stored address never matches; with "host" and 8080 stored, ("host", 8080) gives
		// true and ("host", 8081) gives false.
		return configurationAddress != null && configurationAddress.equals(address) && configurationPort == port;
	}

	@Override
	public String toString()
	{
		// Reads the driver's name, so it needs a non-null dataSourceDriver.
		return "JdbcDriverDownload[" + dataSourceDriver.getName() + " from " + configurationAddress + ":" + configurationPort + "]";
	}
}
