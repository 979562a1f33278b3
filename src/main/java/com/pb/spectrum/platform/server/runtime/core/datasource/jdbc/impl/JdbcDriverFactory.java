package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;

import java.net.URL;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that loads a JDBC driver based on data source configuration.
 */
public class JdbcDriverFactory {
    
    private static final Logger logger = LoggerFactory.getLogger(JdbcDriverFactory.class);
    
    // the driver cache.
    private JdbcDriverCache driverCache;
    
    /**
     * Constructs an instance of the factory with the specified driver cache.
     * 
     * @param cache Cache of JDBC drivers.
     */
    public JdbcDriverFactory(JdbcDriverCache cache) {
        this.driverCache = cache;
    }
    
    /**
     * Loads the driver from the specified data source configuration.
     * 
     * @param dataSourceDriver Data Source Driver definition.
     * @param url URL for the driver to connect with (used to validate the driver loaded).
     * @return JDBC Driver instance
     * @throws SQLException Thrown if the driver is not able to load.
     */
    public Driver getDriver(DataSourceDriver dataSourceDriver, String url) 
            throws SQLException {

        assert dataSourceDriver != null : "dataSourceDriver shouldn't be null";
        
        String driverClassName = dataSourceDriver.getJdbcDriverClassName();
        
        if(logger.isTraceEnabled()) {
            logger.trace("driverClassName=" + driverClassName);
        }
        
        String connectionStringTemplate = dataSourceDriver.getConnectionStringTemplate();
        
        if(logger.isTraceEnabled()) {
            logger.trace("connectionStringTemplate=" + connectionStringTemplate);
        }
        
        String jdbcDriverClassName = dataSourceDriver.getJdbcDriverClassName();
        
        if (jdbcDriverClassName == null) {
            throw new IllegalArgumentException("Cannot load driver with null driver classname");
        }
        
        try {
            // Convert the URL 
            List<URL> urls = new ArrayList<URL>();
            
            if (dataSourceDriver.getDriverURLs() != null) {
                for (DataSourceDriverURL driverURL : dataSourceDriver.getDriverURLs()) {
                    urls.add(new URL(driverURL.getURL()));
                }
            }
            
            ClassLoader classLoader = JdbcConverterUtils.createClassLoader(urls);
            
            Driver driver = driverCache.getDriver(dataSourceDriver.getName(), 
                    jdbcDriverClassName, classLoader);
            if (!driver.acceptsURL(url)) {
                throw new SQLException("Invalid connection url [" + url + "] for driver");
            }
            
            return driver;
        } catch (SQLException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
