/*
 * Runtime-side management of JDBC data sources: it test-connects and reads identifier quote
 * strings through a freshly built DataSource, hands metadata lookups and browsing to a browser
 * chosen per connection, and loads saved connections from configuration in runtime form. It also
 * deploys drivers into the driver runtime manager and the resource connection runtime manager, and
 * undeploys them from the driver runtime manager. Collaborators are injected through setters and
 * are never checked for null, so each one a method uses must be set before that method is called.
 * No state is held besides these collaborators.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.connection.DescriptionMetadata;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.connection.jdbc.JdbcDataSourceResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains all the functionality required for managing datasources
 * as well as drivers at the runtime level. It also provides
 * methods for retrieving metadata relating to entities such as Tables, Views, etc.
 */
public class JdbcDataSourceRuntimeManagerImpl implements JdbcDataSourceRuntimeManager {

    /**
     * The logger is keyed to JdbcDataSourceRuntimeProvider rather than this class, so logging
     * settings for that category control this output.
     */
    private static final Logger logger = LoggerFactory.getLogger(JdbcDataSourceRuntimeProvider.class);

    //  ------------------> data

    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigProvider;

    private JdbcDriverRuntimeManager jdbcDriverRuntimeManager;

    private JdbcDataSourceFactory jdbcDataSourceFactory;

    private DataSourceBrowserFactory dataSourceBrowserFactory;

    private ResourceConnectionRuntimeManager resourceConnectionRuntimeManager;

    private JdbcDataSourceResourceConnectionFactoryProvider jdbcDataSourceResourceConnectionFactoryProvider;

    //  ------------------> wiring

    /**
     * Sets the jdbc datasource configuration provider
     * @param configProvider the provider
     */
    public void setJdbcDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider configProvider) {
        this.jdbcDataSourceConfigProvider = configProvider;
    }

    /**
     * Sets the jdbc driver runtime manager
     * @param jdbcDriverRuntimeManager the runtime manager
     */
    public void setJdbcDriverRuntimeManager(JdbcDriverRuntimeManager jdbcDriverRuntimeManager) {
        this.jdbcDriverRuntimeManager = jdbcDriverRuntimeManager;
    }

    /**
     * Sets the jdbc datasource factory
     * @param jdbcDataSourceFactory the factory
     */
    public void setJdbcDataSourceFactory(JdbcDataSourceFactory jdbcDataSourceFactory) {
        this.jdbcDataSourceFactory = jdbcDataSourceFactory;
    }

    /**
     * Sets the datasource browser factory
     * @param dataSourceBrowserFactory the factory
     */
    public void setDataSourceBrowserFactory(DataSourceBrowserFactory dataSourceBrowserFactory) {
        this.dataSourceBrowserFactory = dataSourceBrowserFactory;
    }

    /**
     * Sets the resource connection runtime manager
     * @param resourceConnectionRuntimeManager the runtime manager
     */
    public void setResourceConnectionRuntimeManager(ResourceConnectionRuntimeManager resourceConnectionRuntimeManager) {
        this.resourceConnectionRuntimeManager = resourceConnectionRuntimeManager;
    }

    /**
     * Sets the JDBC DataSource Resource Connection Factory Provider
     * @param jdbcDataSourceResourceConnectionFactoryProvider the jdbcDataSourceResourceConnectionFactoryProvider
     */
    public void setJdbcDataSourceResourceConnectionFactoryProvider(
            JdbcDataSourceResourceConnectionFactoryProvider jdbcDataSourceResourceConnectionFactoryProvider) {
        this.jdbcDataSourceResourceConnectionFactoryProvider = jdbcDataSourceResourceConnectionFactoryProvider;
    }

    //  ------------------> behavior

    public boolean testConnection(JdbcDataSourceConnection dataSourceConnection) throws DataSourceRuntimeException {
        if (dataSourceConnection == null) {
            throw new IllegalArgumentException("dataSourceConnection cannot be null");
        }

        try {
            // A new DataSource is built from the connection on every test, so the test reflects
            // the connection's current options.
            DataSource dataSource = this.jdbcDataSourceFactory.create(dataSourceConnection);
            Connection connection = dataSource.getConnection();

            // A null connection is handled here only to build a readable error carrying the JDBC
            // URL, which comes from the driver template filled in with the connection's options.
            if (connection == null)  {
                // The driver registration is looked up under the connection's own name.
                JdbcDriverRegistration dataSourceDriver = jdbcDriverRuntimeManager.getDriverRegistration(dataSourceConnection.getName());

                if (dataSourceDriver == null) {
                    throw new DataSourceRuntimeException("DataSourceDriver is null");
                }

                String connectionStringTemplate = dataSourceDriver.getConnectionStringTemplate();

                if (connectionStringTemplate == null)  {
                    throw new DataSourceRuntimeException("Connection string is null");
                }

                Map<String, String> options = dataSourceConnection.getOptions();
                String jdbcUrl = JdbcConverterUtils.buildUrl(connectionStringTemplate, options);

                // This throw sits inside the try, so the catch below rewraps it with the standard
                // prefix and root cause.
                throw new DataSourceRuntimeException("Could not get connection for connection string: " + jdbcUrl);
            }

            // Reaching this point means a non-null connection was obtained; closing it releases
            // the test connection, and the method never returns false, only true or an exception.
            connection.close();

            return true;
        } catch (Exception e) {
            // The root cause goes into the message and becomes the cause of the rethrown
            // exception, so the caller sees the underlying driver error rather than wrapper
            // layers.
            Throwable t = ThrowableUtil.getRootCause(e);
            String message = "Exception while trying to connect to DataSource: " + dataSourceConnection.getName() + ": " + t;

            // The full stack trace is logged only at trace level, the message alone at debug, and
            // nothing at higher levels.
            if (logger.isTraceEnabled()) {
                logger.trace(message, t);
            } else if (logger.isDebugEnabled())
                logger.debug(message);

            throw new DataSourceRuntimeException(message, t);
        }
    }

    public DataSourceEntity getEntityMetadata(JdbcDataSourceConnection connection, String path) throws DataSourceRuntimeException {

        if (connection == null) {
            throw new IllegalArgumentException("connection cannot be null");
        }

        if (path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }

        // The browser the factory picks for this connection does the lookup and decides what the
        // path means.
        DataSourceBrowser browser = dataSourceBrowserFactory.getBrowser(connection);

        return browser.loadEntityMetadata(connection, path);
    }

    public Set<DataSourceItem> findDataSourceItems(JdbcDataSourceConnection connection, String path,
            String filter, int access) throws DataSourceRuntimeException {

        if (connection == null) {
            throw new IllegalArgumentException("connectionName cannot be null");
        }

        if (path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }

        // The browser is picked from the connection itself, so different connection kinds can
        // browse differently.
        DataSourceBrowser browser = dataSourceBrowserFactory.getBrowser(connection);

        if (browser == null) {
            // The connection's string form appears in the message.
            throw new DataSourceRuntimeException("Unable to load datasource browser for type: " + connection);
        }

        // access 0 requests read access, anything else write access
        if (access == 0) {
            return browser.browseForRead(connection, path, filter);
        } else {
            return browser.browseForWrite(connection, path, filter);
        }
    }

    public String getQuoteIdentifier(JdbcDataSourceConnection dataSourceConnection) throws DataSourceRuntimeException {
        if (dataSourceConnection == null) {
            throw new IllegalArgumentException("dataSourceConnection cannot be null");
        }
        String quoteIdentifier;
        Connection connection = null;
        try {
            // Like testConnection, this opens a real connection, so it fails when the database is
            // unreachable.
            DataSource dataSource = this.jdbcDataSourceFactory.create(dataSourceConnection);
            connection = dataSource.getConnection();
            DatabaseMetaData dbMetadata = connection.getMetaData();
            // Under standard JDBC a single space is returned when the database does not support
            // quoting identifiers, so callers receive that space rather than null.
            quoteIdentifier = dbMetadata.getIdentifierQuoteString();
        } catch (Exception e) {
            // The wrapped cause is e.getCause(), not e itself, so the caught exception's own
            // message is not carried and the cause can be null.
            throw new DataSourceRuntimeException("Exception encountered while attempting to fetch the Quote Identifier for DataSourceConnection : " + dataSourceConnection.toString(), e.getCause());
        } finally {
            // closeQuietly accepts a null connection, which covers failures before getConnection
            // returned, and suppresses any SQLException thrown on close.
            DbUtils.closeQuietly(connection);
        }
        return quoteIdentifier;
    }


    @Override
    public JdbcDataSourceConnection getConnection(String name) throws DataSourceRuntimeException {
        try {
            // The saved configuration is fetched by name and converted to its runtime form, and
            // configuration failures surface as DataSourceRuntimeException.
            DataSourceConnection dataSourceConnection = jdbcDataSourceConfigProvider.getConnectionByName(name);
            return JdbcConverterUtils.convertToRuntime(dataSourceConnection);
        } catch (DataSourceConfigurationException e) {
            throw new DataSourceRuntimeException(e);
        }
    }

    @Override
    public void deployDriver(DataSourceDriver dataSourceDriver) throws DataSourceRuntimeException {
        try {
            // Conversion can throw MalformedURLException, which the catch below turns into
            // DataSourceRuntimeException.
            JdbcDriverRegistration jdbcDriverRegistration = JdbcConverterUtils.convert(dataSourceDriver);
            // The driver is registered before the resource connection, so if the resource
            // registration below fails the driver stays registered.
            jdbcDriverRuntimeManager.registerDriver(jdbcDriverRegistration);

            // The resource connection takes the driver's name, and the factory class, security
            // type, empty description and empty car connection name are the same for every
            // deployed driver.
            ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
            registration.setConnectionName(dataSourceDriver.getName());
            registration.setConnectionFactoryClass("Platform.JdbcDataSourceResourceConnectionFactory");
            registration.setDescription(new DescriptionMetadata(""));
            registration.setCarConnectionName("");
            registration.setSecurityType("Resource Connection.Jdbc Driver");
            // The factory comes from the provider per driver, and the property metadata is derived
            // from the same driver, so both match the driver just registered.
            registration.setFactory(jdbcDataSourceResourceConnectionFactoryProvider.createFactory(dataSourceDriver));
            registration.setProperties(JdbcConverterUtils.buildPropertyMetadata(dataSourceDriver));

            resourceConnectionRuntimeManager.registerResourceConnection(registration);

            logger.info("Runtime:Deployed JDBC driver:  " + dataSourceDriver.getName());

        } catch (ResourceConnectionException | MalformedURLException e) {
            throw new DataSourceRuntimeException(e);
        }

    }

    @Override
    public void undeployDriver(String name) {

        // Unregistering happens only when a registration exists, so undeploying an unknown name
        // does nothing.
        JdbcDriverRegistration registration = jdbcDriverRuntimeManager.getDriverRegistration(name);

        if (registration != null) {
            jdbcDriverRuntimeManager.unregisterDriver(name);
        }

    }
}
