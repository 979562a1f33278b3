/*
 * Builds a resource connection factory for one JDBC driver. The factory turns a connection name
 * and options into a JdbcDataSourceConnection. Testing such a connection calls the injected
 * JdbcDataSourceRuntimeProvider, which must be set before any test runs.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.jdbc;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.runtime.api.connection.jdbc.JdbcDataSourceResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The resource connection factory of a deployed JDBC driver: a connection's options are the driver's connection
 * options, and testing it opens a JDBC connection.
 */
public class JdbcDataSourceResourceConnectionFactoryProviderImpl implements JdbcDataSourceResourceConnectionFactoryProvider
{
	/**
	 * Injected through the setter and used by every connection this provider creates.
	 */
	private JdbcDataSourceRuntimeProvider jdbcDataSourceRuntimeProvider;

	public void setJdbcDataSourceRuntimeProvider(JdbcDataSourceRuntimeProvider jdbcDataSourceRuntimeProvider)
	{
		this.jdbcDataSourceRuntimeProvider = jdbcDataSourceRuntimeProvider;
	}

	@Override
	public ResourceConnectionFactory createFactory(DataSourceDriver driver) throws ResourceConnectionException
	{
		// The driver name is read once here, and the lambda below keeps that string rather than
		// the driver.
		final String driverName = driver.getName();
		// The lambda serves as the ResourceConnectionFactory, building a new connection each time
		// it is called.
		return (connectionName, options) -> {
			Map<String, String> values = new HashMap<>();
			// Null options give an empty value map, not an error.
			if (options != null)
			{
				for (Map.Entry<String, Serializable> option : options.entrySet())
				{
					// Options with null values are dropped, so they are absent from the map rather
					// than mapped to null.
					if (option.getValue() != null)
					{
						// Each value is stored as its toString, so an Integer 5432 becomes "5432".
						values.put(option.getKey(), option.getValue().toString());
					}
				}
			}
			return new JdbcResourceConnection(new JdbcDataSourceConnection(connectionName, driverName, values));
		};
	}

	/**
	 * An inner class, not a static one, so each test can reach the outer provider's runtime
	 * provider.
	 */
	private final class JdbcResourceConnection implements ResourceConnection
	{
		private final JdbcDataSourceConnection connection;

		private JdbcResourceConnection(JdbcDataSourceConnection connection)
		{
			this.connection = connection;
		}

		@Override
		public boolean test() throws ResourceConnectionException
		{
			try
			{
				// The result of the runtime provider's test is returned unchanged.
				return jdbcDataSourceRuntimeProvider.testConnection(connection);
			}
			catch (DataSourceRuntimeException e)
			{
				// The message is copied and the cause kept, so callers see the data source error
				// under the connection exception type.
				throw new ResourceConnectionException(e.getMessage(), e);
			}
		}
	}
}
