/*
 * Assembles and initializes one PooledMethodInvoker per request. Its pool configuration is keyed
 * by product, the bean's module and the instance id, with maxActive as the limit.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.PoolConfiguration;
import com.pb.spectrum.platform.server.runtime.core.component.PoolConfigurationIdentifier;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteComponentBeanFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

public class PooledMethodInvokerFactory implements MethodInvokerFactory
{

	private RemoteComponentBeanFactory componentFactory;

	/**
	 * Must be injected before create, because every invoker built here receives this factory and
	 * uses it during initialize.
	 */
	public void setComponentFactory(RemoteComponentBeanFactory componentFactory)
	{
		this.componentFactory = componentFactory;
	}
	public MethodInvoker create(String instanceId, String product, ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, int maxActive, VMInfo vmInfo)
	{
		PooledMethodInvoker methodInvoker = new PooledMethodInvoker();
		
		PoolConfigurationIdentifier poolId = new PoolConfigurationIdentifier(product, remoteBeanMetadata.getModule(), instanceId);
		PoolConfiguration poolConfiguration = new PoolConfiguration(poolId, maxActive);
		methodInvoker.setPoolConfiguration(poolConfiguration);
		methodInvoker.setDynamicProperties(dynamicProperties);
		methodInvoker.setVmInfo(vmInfo);
		
		methodInvoker.setModuleInfo(moduleInfo);
		methodInvoker.setFactory(componentFactory);
		// Set after the other fields and just before initialize, which needs all of them. The
		// metadata's threadsafe override is applied at this point.
		methodInvoker.setRemoteBean(remoteBeanMetadata);
		methodInvoker.initialize();	
		
		return methodInvoker;
	}
}
