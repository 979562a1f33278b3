/*
 * Makes JDBC data sources by connection name with extra options. It also lists the known
 * connection names and each connection's options.
 */
package com.g1.dcg.stage;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

public interface DataSourceFactory
{
	DataSource createDataSource(String dataSourceConnectionName, Map<String, Serializable> options) throws SQLException;

	Collection<String> listConnectionNames();

	Map<String, String> getConnectionOptions(String dataSourceConnectionName);
}
