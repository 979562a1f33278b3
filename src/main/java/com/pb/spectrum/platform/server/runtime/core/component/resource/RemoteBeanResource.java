/*
 * Exposes one already-created object as a server resource, with no Spring context behind it.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

public class RemoteBeanResource  implements ServerResource
{
	private Object remoteBean;
     private RemoteBeanMetadata metadata;
     
     public RemoteBeanResource(Object remoteBean, RemoteBeanMetadata metadata){
    	 this.remoteBean = remoteBean;
    	 this.metadata = metadata;
     }

	@Override
	public VersionInfo getVersionInfo()
	{
		// Returns null when the bean is not Versionable, whereas ApplicationContextResource
		// returns an object in every case.
		if(remoteBean instanceof Versionable){
			return ((Versionable)remoteBean).getVersionInfo();
		}
		return null;
	}

	@Override
	public ExpirationInfo getExpirationInfo()
	{
		if(remoteBean instanceof Expirable){
			return ((Expirable)remoteBean).getExpirationInfo();
		}
		return null;
	}

	/**
	 * The name is ignored; every lookup returns the same object.
	 */
	public Object get(String name)
	{
		return remoteBean;
	}

	/**
	 * A new empty Properties on each call, so changes a caller makes are not kept.
	 */
	public Properties getProperties()
	{
		return new Properties();
	}

	public RemoteBeanMetadata getMetadata()
	{
		return metadata;
	}

	@Override
	public Set<StageMetadata> getStages()
	{
		return Collections.emptySet();
	}

	/**
	 * close and remove do nothing, because this resource owns no context to shut down.
	 */
	@Override
	public void close()
	{		
	}

	@Override
	public void remove()
	{
	}
}
