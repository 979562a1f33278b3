/*
 * Implements UnsecureDataSourceFactory by forwarding each call unchanged to the DataSourceFactory
 * given at construction. It returns that factory's results and lets its exceptions propagate. Each
 * method carries the @SystemMethod annotation.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.UnsecureDataSourceFactory;
import com.pb.spectrum.api.security.SystemMethod;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

public class UnsecureDataSourceFactoryImpl implements UnsecureDataSourceFactory {

    /**
     * Not null-checked; a null delegate fails with NullPointerException on the first call.
     */
    private DataSourceFactory delegate;

    public UnsecureDataSourceFactoryImpl(DataSourceFactory delegate) {
        this.delegate = delegate;
    }

    @SystemMethod
    public DataSource createDataSource(String dataSourceConnectionName,
                                              Map<String, Serializable> options) throws SQLException {
        // The options map is passed through as given, so its meaning is set by the delegate.
        return delegate.createDataSource(dataSourceConnectionName, options);
    }

    @SystemMethod
    public Collection<String> listConnectionNames() {
        return delegate.listConnectionNames();
    }

    @SystemMethod
    public Map<String, String> getConnectionOptions(String dataSourceConnectionName) {
        return delegate.getConnectionOptions(dataSourceConnectionName);
    }
}
