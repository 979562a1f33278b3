/*
 * Builds a component bean that is created with module info, bean metadata, dynamic properties, a
 * connection factory and VM info, all passed to the RemoteComponentBean superclass. The first
 * request for a method invoker uses these to create and connect a connection. Every later invoker
 * comes from that same stored connection until close shuts it.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerSetupException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnection;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnectionFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.io.IOException;
import java.util.Properties;

/**
 * A RemoteComponentBean that lazily opens a single connection and shares it among all method invokers.
 * <p/>
 */
public class SingleInstanceRemoteComponentBean extends RemoteComponentBean
{

    /**
     * Stays null until a connect succeeds; it is written only inside the synchronized
     * createMethodInvoker.
     */
    private RemoteComponentConnection connection;


    SingleInstanceRemoteComponentBean( ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata,
                                       Properties dynamicProperties, RemoteComponentConnectionFactory factory,
                                       VMInfo vmInfo )
    {
        super( moduleInfo, remoteBeanMetadata, dynamicProperties, factory, vmInfo );
    }

    @Override
    public synchronized MethodInvoker createMethodInvoker() throws MethodInvokerException
    {
        try
        {
            if( connection == null )
            {
                RemoteComponentConnection newConnection =
                        factory.createConnection( moduleInfo, remoteBeanMetadata, dynamicProperties,
                                vmInfo );
                newConnection.connect();
                // Assigned only after connect returns, so a failed connect leaves the field null
                // and the next call tries again.
                connection = newConnection;
            }
            return connection.createMethodInvoker();
        }
        catch( IOException e )
        {
            // Failures while creating, connecting or getting the invoker all reach callers as
            // setup exceptions.
            throw new MethodInvokerSetupException( e );
        }
    }

    @Override
    public void close()
    {
        // Nothing to close if no invoker was ever requested.
        if( connection != null )
        {
            connection.close();
        }
    }
}
