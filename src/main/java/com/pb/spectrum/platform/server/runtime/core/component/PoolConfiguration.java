/*
 * Pairs a pool identifier with a maximum active count and builds a display name from the
 * identifier's module name and optional instance id.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

public class PoolConfiguration
{
    private PoolConfigurationIdentifier id;
    /**
     * Stays 1 when the single-argument constructor is used.
     */
    private int maxActive = 1;


    public PoolConfiguration( PoolConfigurationIdentifier id )
    {
        this.id = id;
    }

    public PoolConfiguration( PoolConfigurationIdentifier id, int maxActive )
    {
        this.id = id;
        this.maxActive = maxActive;
    }

    public PoolConfigurationIdentifier getId()
    {
        return id;
    }

    public void setId( PoolConfigurationIdentifier id )
    {
        this.id = id;
    }

    public int getMaxActive()
    {
        return maxActive;
    }

    public void setMaxActive( int maxActive )
    {
        this.maxActive = maxActive;
    }

    /**
     * Module "m" with instance "2" gives "m.2"; with a null instance id it gives just "m". A null
     * id throws NullPointerException.
     */
    public String getName()
    {
        StringBuilder buf = new StringBuilder();
        buf.append( id.getModuleName() );
        if( id.getInstanceId() != null )
        {
            buf.append( "." ).append( id.getInstanceId() );
        }
        return buf.toString();
    }

    @Override
    public String toString()
    {
        return "PoolConfiguration{" +
                "id='" + id + '\'' +
                ", maxActive=" + maxActive +
                '}';
    }
}
