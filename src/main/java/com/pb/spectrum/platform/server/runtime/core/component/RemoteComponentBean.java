/*
 * Abstract base for remote component beans. It holds what a connection factory needs to open a
 * remote connection: module info, bean metadata, dynamic properties, the factory itself and VM
 * info. Subclasses decide how connections map to method invokers and must release them in close().
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import com.g1.dcg.component.remote.RemoteComponentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnectionFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

public abstract class RemoteComponentBean
{

	protected ModuleInfo moduleInfo;
	protected RemoteBeanMetadata remoteBeanMetadata;
	protected Properties dynamicProperties;
	protected RemoteComponentConnectionFactory factory;
	protected VMInfo vmInfo;

	/**
	 * Package-private, so only classes in this package can call it; the values are stored as
	 * given, with no null checks.
	 */
	RemoteComponentBean(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, RemoteComponentConnectionFactory factory, VMInfo vmInfo)
	{
		this.moduleInfo = moduleInfo;
		this.remoteBeanMetadata = remoteBeanMetadata;
		this.dynamicProperties = dynamicProperties;
		this.factory = factory;
		this.vmInfo = vmInfo;
	}

	public ModuleInfo getModuleInfo()
	{
		return moduleInfo;
	}

	public RemoteBeanMetadata getRemoteBeanMetadata()
	{
		return remoteBeanMetadata;
	}

	/**
	 * Each implementation chooses whether invokers share a connection or each get their own, and
	 * reports failures as MethodInvokerException.
	 */
	public abstract MethodInvoker createMethodInvoker() throws MethodInvokerException;

	/**
	 * Must release whatever connections createMethodInvoker opened.
	 */
	public abstract void close() throws RemoteComponentException;
}
