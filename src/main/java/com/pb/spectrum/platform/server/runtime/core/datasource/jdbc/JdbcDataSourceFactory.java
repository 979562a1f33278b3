package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;

import javax.sql.DataSource;

/**
 * Factory interface to create JDBC data sources.
 * 
 */
public interface JdbcDataSourceFactory
{

	/**
	 * Create the data source based on the given connection information.
	 * 
	 * @param connectionInfo
	 *            the connection information
	 * @return a data source implementation
	 */
	public DataSource create(JdbcDataSourceConnection connectionInfo)
		throws JdbcDataSourceRuntimeException;

}
