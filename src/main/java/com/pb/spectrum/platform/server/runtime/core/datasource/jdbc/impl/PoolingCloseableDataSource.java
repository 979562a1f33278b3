/*
 * Builds a DBCP pooled data source whose pool limits and eviction timings come from JVM system
 * properties read once at class load. The defaults are 64 active, 8 idle, 300000 ms between
 * eviction runs and 1000000 ms minimum idle age. The constructor creates the pool, wraps the given
 * connection factory in a PoolableConnectionFactory bound to it, and hands the pool to the parent.
 * forceEviction later cuts that same pool's idle limits and runs an eviction pass.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

public class PoolingCloseableDataSource extends PoolingDataSource {

    private static final String MAX_ACTIVE = "spectrum.jdbc.connectionPool.maxActive";
    private static final String MAX_IDLE = "spectrum.jdbc.connectionPool.maxIdle";
    private static final String TIME_BETWEEN_EVICTION_RUNS_MILLIS =
            "spectrum.jdbc.connectionPool.timeBetweenEvictionRunsMillis";
    private static final String MIV_EVICTABLE_IDLE_TIME_MILLIS =
            "spectrum.jdbc.connectionPool.minEvictableIdleTimeMillis";

    private static int maxActive;

    private static int maxIdle;

    private static long timeBetweenEvictionRunsMillis;

    private static long minEvictableIdleTimeMillis;

    static {
        // Parsed once for the whole class; a non-numeric property value makes parseInt or
        // parseLong throw, failing class initialization.
        Properties sysProperties = System.getProperties();

        maxActive = Integer.parseInt(sysProperties.getProperty(MAX_ACTIVE, "64"));

        maxIdle = Integer.parseInt(sysProperties.getProperty(MAX_IDLE, "8"));

        timeBetweenEvictionRunsMillis =
                Long.parseLong(sysProperties.getProperty(TIME_BETWEEN_EVICTION_RUNS_MILLIS, "300000"));

        minEvictableIdleTimeMillis =
                Long.parseLong(sysProperties.getProperty(MIV_EVICTABLE_IDLE_TIME_MILLIS, "1000000"));
    }

    PoolingCloseableDataSource(ConnectionFactory connectionFactory) {
        ObjectPool connectionPool = createPool();
        // The local is never read: DBCP's PoolableConnectionFactory constructor registers itself
        // as the pool's object factory, and that side effect is what this line needs.
        @SuppressWarnings("unused")
        PoolableConnectionFactory connectionCache = new PoolableConnectionFactory(connectionFactory,
                connectionPool, null, null, false, true);
        setPool(connectionPool);
    }

    public void forceEviction() throws Exception {
        // Assumes the pool is still the GenericObjectPool built by createPool; any other pool type
        // gives a ClassCastException.
        GenericObjectPool pool = (GenericObjectPool) _pool;

        pool.setMaxIdle(0); // force eviction - make sure nothing idle to
        // prevent something getting copied before we shut
        // it down.
        pool.setMinEvictableIdleTimeMillis(1);
        pool.setTimeBetweenEvictionRunsMillis(1);
        // Runs one eviction pass now, instead of waiting for the next timed run; with a 1 ms
        // minimum idle age, almost any idle connection qualifies.
        pool.evict();
    }

    private ObjectPool createPool() {
        // Starts with no factory; the PoolableConnectionFactory built in the constructor supplies
        // it.
        GenericObjectPool connectionPool = new GenericObjectPool(null);

        connectionPool.setMaxActive(maxActive);

        connectionPool.setMaxIdle(maxIdle);

        connectionPool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);

        connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

        return connectionPool;
    }
}
