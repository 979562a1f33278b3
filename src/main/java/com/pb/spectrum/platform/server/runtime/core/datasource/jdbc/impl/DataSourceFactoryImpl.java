/*
 * Serves stage-level data source requests by resolving a named JDBC connection from the runtime
 * manager, merging caller-supplied options into it, and handing it to the JdbcDataSourceFactory.
 * An option name is accepted only if the connection already has it or the connection's driver
 * registration declares it as a parameter. Connection names for listing come from the
 * configuration provider, while option and data source lookups go through the runtime manager. All
 * four collaborators are set through setters before use.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverParameter;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class DataSourceFactoryImpl implements DataSourceFactory {
    /**
     * Option key whose value, when present, replaces the connection name passed in.
     */
    private static final String CONNECTION_NAME = "Connection";

    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;

    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider;

    private JdbcDriverRuntimeManager jdbcDriverRuntimeManager;

    private JdbcDataSourceFactory jdbcDataSourceFactory;

    public void setJdbcDataSourceRuntimeManager(JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager) {
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
    }

    public void setJdbcDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider) {
        this.jdbcDataSourceConfigurationProvider = jdbcDataSourceConfigurationProvider;
    }

    public void setJdbcDriverRuntimeManager(JdbcDriverRuntimeManager jdbcDriverRuntimeManager) {
        this.jdbcDriverRuntimeManager = jdbcDriverRuntimeManager;
    }

    public void setJdbcDataSourceFactory(JdbcDataSourceFactory jdbcDataSourceFactory) {
        this.jdbcDataSourceFactory = jdbcDataSourceFactory;
    }

    @Override
    public DataSource createDataSource(String dataSourceConnectionName, Map<String, Serializable> options) throws SQLException {

        try {
            // override default dataSourceConnectionName with one set by options if present
            if (options != null && options.containsKey(CONNECTION_NAME)) {
                // The value is cast to String, so a non-String value here raises a
                // ClassCastException, which the catch below does not handle.
                dataSourceConnectionName = (String) options.get(CONNECTION_NAME);
            }

            JdbcDataSourceConnection connection = jdbcDataSourceRuntimeManager.getConnection(dataSourceConnectionName);

            if (connection == null) {
                throw new SQLException("Unable to load data source connection: " + dataSourceConnectionName);
            }

            // get all connection options and properties 
            Set<String> parameterNames = new HashSet<>(connection.getOptions().keySet());

            JdbcDriverRegistration driver = jdbcDriverRuntimeManager.getDriverRegistration(connection.getDriverName());

            if (driver == null) {
                throw new IllegalArgumentException("No driver found for connection: " + dataSourceConnectionName);
            }

            for (JdbcDriverParameter parameter : driver.getParameters()) {
                parameterNames.add(parameter.getName());
            }

            // override with runtime options where applicable
            if (options != null) {
                for (String key : parameterNames) {
                    if (options.containsKey(key)) {
                        Object value = options.get(key);
                        if (value != null) {
                            // Values are stored in their toString form, and this changes the
                            // connection object that the runtime manager returned.
                            connection.addOption(key, value.toString());

                        }
                    }
                }
            }

            return jdbcDataSourceFactory.create(connection);

        } catch (DataSourceRuntimeException | JdbcDataSourceRuntimeException e) {
            // The checked data source exceptions are rethrown unchecked; IllegalArgumentException
            // from a missing driver and SQLException pass through unwrapped.
            throw new SpectrumRuntimeException(e);
        }
    }

    @Override
    public Collection<String> listConnectionNames() {

        // Names come from the stored configuration, not from the runtime manager used by the other
        // two methods.
        return jdbcDataSourceConfigurationProvider.listConnections().stream().map(DataSourceConnection::getName)
                .collect(Collectors.toList());

    }

    @Override
    public Map<String, String> getConnectionOptions(String dataSourceConnectionName) {
        try {

            JdbcDataSourceConnection connection = jdbcDataSourceRuntimeManager.getConnection(dataSourceConnectionName);

            if (connection == null) {
                // Unlike createDataSource, an unknown name here raises an unchecked
                // SpectrumRuntimeException rather than an SQLException.
                throw new SpectrumRuntimeException("Unknown connection name: " + dataSourceConnectionName);
            }

            // A copy is returned so callers cannot change the connection's options; a null options
            // map yields an empty map.
            return connection.getOptions() != null ? new HashMap<>(connection.getOptions()) : new HashMap<>();

        } catch (DataSourceRuntimeException e) {
            throw new SpectrumRuntimeException(e);
        }
    }
}
