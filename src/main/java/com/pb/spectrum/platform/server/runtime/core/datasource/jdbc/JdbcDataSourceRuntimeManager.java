package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;

/**
 * Manager interface for runtime Spectrum Server JDBC data sources.
 * 
 */
public interface JdbcDataSourceRuntimeManager
	extends JdbcDataSourceRuntimeProvider
{

	/**
	 * Get a connection based on the data source name.
	 * 
	 * @param dataSourceName
	 *            the name of the data source to be used
	 * @return a connection
	 * @throws DataSourceRuntimeException
	 *             if a connection couldn't be used with the given JDBC data source name
	 */
	public JdbcDataSourceConnection getConnection(String dataSourceName)
		throws DataSourceRuntimeException;

	/**
	 * Deploy the given driver descriptor to this manager.
	 * 
	 * @param driverDescriptor
	 *            the driver descriptor to be deployed
	 * @throws DataSourceRuntimeException
	 *             if the descriptor couldn't be deployed
	 */
	public void deployDriver(DataSourceDriver driverDescriptor)
		throws DataSourceRuntimeException;

	/**
	 * Undeploy the data source driver.
	 * 
	 * @param driverName
	 *            the name of the data source driver to undeploy
	 */
	public void undeployDriver(String driverName);

}
