/*
 * Turns RemoteComponentResourceMetadata into a RemoteComponentApplicationContextResourceFactory.
 * The factory's RemoteBeanMetadata combines values given in the metadata with the component
 * class's RemoteComponent annotation.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.component.resource.RemoteComponentResourceMetadata;
import com.g1.dcg.component.resource.ResourceMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;

import org.springframework.context.ApplicationContext;

public class RemoteComponentResourceFactoryBuilder extends AcceptingResourceFactoryBuilder
{
	public RemoteComponentResourceFactoryBuilder()
	{
		super(RemoteComponentResourceMetadata.class);
	}
	
	@Override
	public ResourceFactory create(ResourceMetadata resourceMetadata, ClassLoader classLoader, ApplicationContext parentApplicationContext)
	{
		RemoteComponentResourceMetadata remoteComponentResourceMetadata = (RemoteComponentResourceMetadata) resourceMetadata;
		RemoteComponentApplicationContextResourceFactory resourceFactory = new RemoteComponentApplicationContextResourceFactory();
		populateResourceFactory(resourceMetadata, classLoader, parentApplicationContext, resourceFactory);
		
		RemoteBeanMetadata remoteBeanMetadata = new RemoteBeanMetadata();
		String name = remoteComponentResourceMetadata.getName();
		Class rcClass = remoteComponentResourceMetadata.getComponentClass();
		String module = remoteComponentResourceMetadata.getModule();
		Boolean threadsafe = remoteComponentResourceMetadata.isThreadsafe();
		
		remoteBeanMetadata.setBeanClass(rcClass);
		// Values given in the metadata take precedence, and a null name, module or threadsafe
		// falls back to the annotation's value. Without the annotation only the bean class is set,
		// and name, module and threadsafe stay at RemoteBeanMetadata's defaults even when the
		// metadata supplies them.
		RemoteComponent rc = (RemoteComponent) rcClass.getAnnotation(RemoteComponent.class);
		if(rc != null){
			remoteBeanMetadata.setName(name != null ? name : rc.name());
			remoteBeanMetadata.setModule(module != null ? module : rc.module());
			remoteBeanMetadata.setThreadsafe(threadsafe != null ? threadsafe : rc.threadsafe());
		}
		
		resourceFactory.setRemoteBeanMetadata(remoteBeanMetadata);
		
		return resourceFactory;
	}
}
