package com.pb.spectrum.platform.server.runtime.core.component;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnectionFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

/**
 * Creates RemoteComponentBean objects.
 * <p/>
 * The type of RemoteComponentBean created depends on the remoteBeanMetadata object
 * passed to the create method.
 *
 */
public class RemoteComponentBeanFactory
{
	private RemoteComponentConnectionFactory connectionFactory;

	/**
	 * Sets the factory used to create connections
	 *
	 * @param connectionFactory
	 */
	public void setConnectionFactory( RemoteComponentConnectionFactory connectionFactory )
	{
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Create a RemoteComponentBean object
	 *
	 * @param moduleInfo
	 * @param remoteBeanMetadata
	 * @param dynamicProperties
	 * @param vmInfo
	 * @return a RemoteComponentBean object
	 */
	public RemoteComponentBean create( ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, VMInfo vmInfo )
	{
		RemoteComponentBean component;
		// A threadsafe bean shares one connection; otherwise each method invoker gets its own connection.
		if( remoteBeanMetadata.isThreadsafe() )
		{
			component = new SingleInstanceRemoteComponentBean( moduleInfo, remoteBeanMetadata, dynamicProperties, connectionFactory, vmInfo );
		}
		else
		{
			component = new MultipleInstanceRemoteComponentBean( moduleInfo, remoteBeanMetadata, dynamicProperties, connectionFactory, vmInfo );
		}
		return component;
	}
}
