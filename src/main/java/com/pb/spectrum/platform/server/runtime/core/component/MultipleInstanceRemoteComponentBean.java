/*
 * Opens a fresh remote connection for every method invoker it hands out and keeps each one in a
 * list, so that close() can shut them all down. A connection is added to the list only after
 * connect() succeeds. The connection data inherited from the base class is reused unchanged for
 * every connection.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnection;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnectionFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A RemoteComponentBean that opens a new connection for each method invoker it creates.
 * <p/>
 */
public class MultipleInstanceRemoteComponentBean extends RemoteComponentBean
{

    /**
     * Holds only connections that were created and connected successfully. It is not synchronized,
     * so concurrent createMethodInvoker and close calls are not coordinated.
     */
    private List<RemoteComponentConnection> connections;


    MultipleInstanceRemoteComponentBean( ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata,
                                         Properties dynamicProperties, RemoteComponentConnectionFactory factory,
                                         VMInfo vmInfo )
    {
        super( moduleInfo, remoteBeanMetadata, dynamicProperties, factory, vmInfo );
        this.connections = new ArrayList<RemoteComponentConnection>();
    }

    @Override
    public MethodInvoker createMethodInvoker() throws MethodInvokerException
    {
        try
        {
            RemoteComponentConnection connection =
                    factory.createConnection( moduleInfo, remoteBeanMetadata, dynamicProperties, vmInfo );
            // If createConnection or connect throws IOException, nothing is added to the list. If
            // createMethodInvoker fails after the add, the connection stays tracked and is closed
            // later by close().
            connection.connect();
            connections.add( connection );
            return connection.createMethodInvoker();
        }
        catch( IOException e )
        {
            throw new MethodInvokerException( e );
        }
    }

    @Override
    public void close()
    {
        // Iterates over a copy, so removing from connections inside the loop cannot cause a
        // ConcurrentModificationException. If one close throws an unchecked exception, that
        // connection and the rest stay in the list.
        List<RemoteComponentConnection> local = new ArrayList<RemoteComponentConnection>( connections );
        for( RemoteComponentConnection connection : local )
        {
            connection.close();
            connections.remove( connection );
        }
    }
}
