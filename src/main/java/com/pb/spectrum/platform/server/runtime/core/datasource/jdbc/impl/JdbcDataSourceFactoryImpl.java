/*
 * Supplies a DataSource for each connection by looking it up in an Ehcache under a
 * DataSourceCacheEntryKey built from the connection. Nothing is created here, so the cache must be
 * set and must yield an element for every key requested.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeException;

import javax.sql.DataSource;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcDataSourceFactoryImpl implements JdbcDataSourceFactory {

    private static final Logger logger = LoggerFactory.getLogger(JdbcDataSourceFactoryImpl.class);
    
    private Ehcache dataSourceCache;
    
    public void setDataSourceCache(Ehcache dataSourceCache) {
        this.dataSourceCache = dataSourceCache;
    }
    
    @Override
    public DataSource create(JdbcDataSourceConnection dataSourceConnection) throws JdbcDataSourceRuntimeException {
        
        Element element = dataSourceCache.get(new DataSourceEntryFactory.DataSourceCacheEntryKey(dataSourceConnection));
        // Checked only with assertions enabled; otherwise a missing entry fails with a
        // NullPointerException on the next line.
        assert element != null;
        
        return (DataSource) element.getObjectValue();        
    }

}
