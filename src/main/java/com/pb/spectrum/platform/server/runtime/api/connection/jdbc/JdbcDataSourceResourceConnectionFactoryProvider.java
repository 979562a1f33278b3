/*
 * Creates a ResourceConnectionFactory from a configured DataSourceDriver; when no factory can be
 * made, the failure surfaces as the checked ResourceConnectionException.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.jdbc;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;

public interface JdbcDataSourceResourceConnectionFactoryProvider
{
	ResourceConnectionFactory createFactory(DataSourceDriver driver) throws ResourceConnectionException;
}
