package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.util.Set;

/**
 * The JDBC data sources of the runtime: testing a connection and browsing what it holds.
 */
public interface JdbcDataSourceRuntimeProvider
{
	/**
	 * @return true when a connection can be opened; otherwise the exception gives the reason
	 */
	boolean testConnection(JdbcDataSourceConnection dataSourceConnection) throws DataSourceRuntimeException;

	/**
	 * @return the columns of the table or view at path /schema/folder/entity
	 */
	DataSourceEntity getEntityMetadata(JdbcDataSourceConnection connection, String path) throws DataSourceRuntimeException;

	/**
	 * @return the schemas (path "/"), folders ("/schema") or entities ("/schema/folder") at the path; access 0
	 *         browses for reading, 1 for writing
	 */
	Set<DataSourceItem> findDataSourceItems(JdbcDataSourceConnection connection, String path, String filter, int access)
			throws DataSourceRuntimeException;
}
