/*
 * Reports a remote component's class name, name, module and thread safety, and takes or reports a
 * ResourceManager.
 */
package com.g1.dcg.component.remote;

import com.g1.dcg.component.resource.ResourceManager;

public interface RemoteComponentManager
{
	boolean hasResourceManager();

	String getComponentClassname();

	String getName();

	String getModule();

	boolean isThreadsafe();

	void setResourceManager(ResourceManager resourceManager);
}
