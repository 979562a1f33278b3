/*
 * Builds a JDBC DataSource from a connection name and a map of serializable options; building it
 * can throw SQLException.
 */
package com.g1.dcg.stage;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

public interface UnsecureDataSourceFactory
{
	DataSource createDataSource(String dataSourceConnectionName, Map<String, Serializable> options) throws SQLException;
}
