package com.pb.spectrum.platform.server.runtime.core.component;

/**
 * Metadata about a remote bean including the bean class.
 * <p/>
 * It does not include the properties available in the system in the context of a particular instance.
 *
 */
public class RemoteBeanMetadata
{
    private String name; // i.e. MyBean
    private Class beanClass; // i.e. com.pb.h2.MyBeanImpl
    private String module; // i.e. dcg.h2
    private boolean threadsafe;
    private Pool pool;

    public RemoteBeanMetadata()
    {
    }

    /**
     * Copies a RemoteBeanMetadata instance
     *
     * @param copy the RemoteBeanMetadata instance that should be copied
     */
    public RemoteBeanMetadata( RemoteBeanMetadata copy )
    {
        if( copy == null )
        {
            throw new IllegalArgumentException( "Cannot copy a null instance" );
        }
        setName( copy.name );
        setBeanClass( copy.beanClass );
        setModule( copy.module );
        setThreadsafe( copy.threadsafe );
        setPool( copy.pool );
    }


    public Class getBeanClass()
    {
        return beanClass;
    }

    public void setBeanClass( Class beanClass )
    {
        this.beanClass = beanClass;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getModule()
    {
        return module;
    }

    public void setModule( String module )
    {
        this.module = module;
    }

    public boolean isThreadsafe()
    {
        return threadsafe;
    }

    public void setThreadsafe( boolean threadsafe )
    {
        this.threadsafe = threadsafe;
    }

    public Pool getPool()
    {
        return pool;
    }

    public void setPool( Pool pool )
    {
        this.pool = pool;
    }
}
