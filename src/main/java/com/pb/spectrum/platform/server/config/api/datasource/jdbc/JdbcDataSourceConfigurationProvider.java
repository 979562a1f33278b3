package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.util.Collection;
import java.util.List;

public interface JdbcDataSourceConfigurationProvider
{
	DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException;

	Collection<DataSourceConnection> listConnections();

	List<DataSourceDriver> listDataSourceDrivers();

	JdbcDriverDownload getDownloadInfo(DataSourceDriver dataSourceDriver) throws DataSourceConfigurationException;

	/**
	 * Maximum number of items a browse of a data source may return.
	 */
	int getMaxItems();
}
