package com.pb.spectrum.platform.server.common.jdbcdriverutil;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a deployed ".jdbc" folder or jar holds: its drivers and, if present, its driver metadata file.
 */
public class DriverInfo
{
	private final URL url;
	private final List<DeployedDataSourceDriver> dataSourceDrivers;
	private final URL jdbcDriverMetadataFileUrl;

	public DriverInfo(URL url, List<DeployedDataSourceDriver> dataSourceDrivers, URL jdbcDriverMetadataFileUrl)
	{
		this.url = url;
		this.dataSourceDrivers = dataSourceDrivers;
		this.jdbcDriverMetadataFileUrl = jdbcDriverMetadataFileUrl;
	}

	public List<DeployedDataSourceDriver> getDataSourceDrivers()
	{
		return dataSourceDrivers;
	}

	/**
	 * @return the metadata file (driver name, id and connection template), or null when there is none
	 */
	public URL getJdbcDriverMetadataFileUrl()
	{
		return jdbcDriverMetadataFileUrl;
	}

	/**
	 * @return the deployed URL mapped to the names of the drivers deployed from it
	 */
	public Map<URL, Set<String>> getDeployedDrivers()
	{
		Set<String> names = new LinkedHashSet<>();
		for (DeployedDataSourceDriver driver : dataSourceDrivers)
		{
			names.add(driver.getName());
		}
		return Collections.singletonMap(url, names);
	}
}
