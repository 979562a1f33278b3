/*
 * Wraps a commons-pool GenericObjectPool under a name. Borrowing, returning and closing all go
 * straight to the inner pool. The default constructor makes a pool with default settings, and a
 * configured one can be swapped in through the setter.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A named pool of remote component method invokers.
 */
public class Pool
{
    private String name;
    private GenericObjectPool genericObjectPool;

    public Pool()
    {
        // Created with no object factory, so objects come from the inner pool's own handling or
        // from a replacement set later.
        this.genericObjectPool = new GenericObjectPool();
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setMaxActive( int maxActive )
    {
        // Applies to the pool held now, so call this after any setGenericObjectPool, or the limit
        // is lost with the replaced pool.
        genericObjectPool.setMaxActive( maxActive );
    }

    public GenericObjectPool getGenericObjectPool()
    {
        return genericObjectPool;
    }

    public void setGenericObjectPool( GenericObjectPool genericObjectPool )
    {
        // Replacing the pool drops the settings made on the old one, and the old pool is not
        // closed here.
        this.genericObjectPool = genericObjectPool;
    }

    /**
     * Each borrowed object should be handed back through returnObject, or it counts against the
     * active limit.
     */
    public Object borrowObject() throws Exception
    {
        return genericObjectPool.borrowObject();
    }

    public void returnObject( Object obj ) throws Exception
    {
        genericObjectPool.returnObject( obj );
    }

    public void close() throws Exception
    {
        genericObjectPool.close();
    }

}
