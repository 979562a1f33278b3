/*
 * Spring factory bean that creates one ResourceManager lazily on the first getObject, from the set
 * metadata, using the injected factory or else the context's ResourceManagerFactory bean. The
 * instance is cached until close, after which the next getObject creates a new one; both methods
 * synchronize on the bean.
 */
package com.g1.dcg.component.resource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Makes the resource manager of the given metadata available as a bean. The factory is set by the deployment; when
 * it is not, the one of the application context is used.
 */
public class ResourceManagerFactoryBean implements FactoryBean<ResourceManager>, ApplicationContextAware
{
	private ApplicationContext applicationContext;
	private ResourceManagerFactory resourceManagerFactory;
	private ResourceMetadata resourceMetadata;
	private ResourceManager resourceManager;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

	public void setResourceManagerFactory(ResourceManagerFactory resourceManagerFactory)
	{
		this.resourceManagerFactory = resourceManagerFactory;
	}

	public void setResourceMetadata(ResourceMetadata resourceMetadata)
	{
		this.resourceMetadata = resourceMetadata;
	}

	@Override
	public synchronized ResourceManager getObject()
	{
		// Caching the manager here is what keeps isSingleton's true answer correct.
		if (resourceManager == null)
		{
			if (resourceMetadata == null)
			{
				throw new IllegalStateException("No resource metadata set");
			}
			ResourceManagerFactory factory = resourceManagerFactory;
			if (factory == null && applicationContext != null)
			{
				// Lookup by type throws when the context has no or several ResourceManagerFactory
				// beans, so the null check below only catches a missing context.
				factory = applicationContext.getBean(ResourceManagerFactory.class);
			}
			if (factory == null)
			{
				throw new IllegalStateException("No resource manager factory set");
			}
			resourceManager = factory.create(resourceMetadata);
		}
		return resourceManager;
	}

	@Override
	public Class<?> getObjectType()
	{
		return ResourceManager.class;
	}

	@Override
	public boolean isSingleton()
	{
		return true;
	}

	public synchronized void close() throws ResourceException
	{
		if (resourceManager != null)
		{
			try
			{
				resourceManager.close();
			}
			finally
			{
				// Cleared even when close throws, so a manager that failed to close is not handed
				// out again.
				resourceManager = null;
			}
		}
	}
}
