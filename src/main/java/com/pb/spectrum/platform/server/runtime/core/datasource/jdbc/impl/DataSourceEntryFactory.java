/*
 * Builds pooled JDBC data sources on demand for an Ehcache blocking cache. The cache hands a
 * DataSourceCacheEntryKey to createEntry, which looks up the connection's driver registration,
 * expands its connection string template and parameters into a URL and Properties, and wraps the
 * loaded Driver in a PoolingCloseableDataSource. The nested key class turns a connection into a
 * string so that connections with the same name, driver and option values share one cache entry.
 * setJdbcDriverRuntimeManager must be called before the first entry is created.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverParameter;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;

import java.net.MalformedURLException;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.commons.dbcp.DriverConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceEntryFactory implements CacheEntryFactory {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceEntryFactory.class);

    private JdbcDriverRuntimeManager jdbcDriverRuntimeManager;

    public DataSourceEntryFactory() {

    }

    public void setJdbcDriverRuntimeManager(JdbcDriverRuntimeManager jdbcDriverRuntimeManager) {
        this.jdbcDriverRuntimeManager = jdbcDriverRuntimeManager;
    }

    @Override
    public Object createEntry(Object keyObject) throws Exception {
        // A key of any other type fails here with a ClassCastException, so the cache is only
        // usable with DataSourceCacheEntryKey keys.
        DataSourceCacheEntryKey key = (DataSourceCacheEntryKey) keyObject;
        return createDataSource(key.getDsConnection());
    }

    private Object createDataSource(JdbcDataSourceConnection dataSourceConnection) throws MalformedURLException, SQLException, DataSourceRuntimeException, JdbcDriverRuntimeException, JdbcDataSourceRuntimeException {

        if (dataSourceConnection == null) {
            throw new IllegalArgumentException("dataSourceConnection cannot be null");
        }

        Map<String, String> options = dataSourceConnection.getOptions();

        // The lookup uses the connection's driver name, while the Driver itself is later fetched
        // by the registration's own name.
        JdbcDriverRegistration driverRegistration = jdbcDriverRuntimeManager.getDriverRegistration(dataSourceConnection.getDriverName());
        if (driverRegistration == null) {
            throw new JdbcDataSourceRuntimeException("Unable to find jdbc driver: " + dataSourceConnection.getDriverName());
        }

        String connectionStringTemplate = driverRegistration.getConnectionStringTemplate();
        String url = JdbcConverterUtils.buildUrl(connectionStringTemplate, options);
        logger.trace("url={}", url);
        
        List<JdbcDriverParameter> parameters = driverRegistration.getParameters();
        // Options are first converted against the driver's declared parameters and then turned
        // into Properties together with the same template the URL was built from.
        Properties connectionProperties = JdbcConverterUtils.buildConnectionProperties(connectionStringTemplate, JdbcConverterUtils.convertRuntimeOptions(parameters, options));
        // only property names are logged, values may hold credentials
        logger.trace("connectionProperties={}", connectionProperties != null ? connectionProperties.stringPropertyNames() : null);

        // A null URL stops here, before the driver is fetched and before any pool is built.
        if (url == null) {
            throw new IllegalArgumentException("Cannot load driver with null connection URL");
        }

        Driver driver = jdbcDriverRuntimeManager.getDriver(driverRegistration.getName());

        // DBCP's DriverConnectionFactory opens each pooled connection through this driver with
        // this URL and these properties.
        return new PoolingCloseableDataSource(new DriverConnectionFactory(driver, url, connectionProperties));
        
    }

    /**
     * Cache key whose identity is only the derived key string; the stored connection rides along
     * so that createEntry can build the data source from it.
     */
    public static class DataSourceCacheEntryKey {

        public String key;

        public JdbcDataSourceConnection dataSourceConnection;

        DataSourceCacheEntryKey(JdbcDataSourceConnection connect) {
        	key = createKey(connect);
            this.dataSourceConnection = connect;
        }

        public String getId() {
            return key;
        }

        JdbcDataSourceConnection getDsConnection() {
            return dataSourceConnection;
        }

        /*
         * Create a unique key for this datasource connection. Makes sure that all options and properties are used
         * to determine uniqueness.
         */
        private String createKey(JdbcDataSourceConnection connection) {
        	
        	// Worked example: name db, driver pg, options {user=a, host=h} and one property port
        	// give db|pg|options=host=h|port=null|user=a|, since values are read only from the
        	// options map.
        	String key = connection.getName() + "|" + connection.getDriverName() + "|options=";
  		
        	List<String> parameterNames = new ArrayList<String>(connection.getOptions().keySet());
        	// Property names join the option names, so a name present in both is listed twice in
        	// the key.
        	for (JdbcDriverParameter parameter : connection.getProperties()) {
        		parameterNames.add(parameter.getName());
        	}
        	
        	// Sorting makes the key independent of map and list iteration order.
        	Collections.sort(parameterNames);
        	
        	for (String parameterName : parameterNames) {
        		key += parameterName + "=" + connection.getOptions().get(parameterName) + "|";
        	}

        	return key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DataSourceCacheEntryKey that = (DataSourceCacheEntryKey) o;

            // Equality and hash use only the key string, so two connection objects with identical
            // keys share one cache entry.
            return key != null ? key.equals(that.key) : that.key == null;
        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : 0;
        }
    }

}
