/*
 * Delegates factory creation to the first of its builders whose accepts returns true for the
 * metadata.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ResourceMetadata;

import java.util.Collection;

import org.springframework.context.ApplicationContext;

public class CompositeResourceFactoryBuilder implements ResourceFactoryBuilder
{

	private Collection<AcceptingResourceFactoryBuilder> resourceLifecycleControllerFactories;

	/**
	 * Default constructor
	 */
	public CompositeResourceFactoryBuilder()
	{
	}

	public void setResourceLifecycleControllerFactories(Collection<AcceptingResourceFactoryBuilder> resourceLifecycleControllerFactories)
	{
		this.resourceLifecycleControllerFactories = resourceLifecycleControllerFactories;
	}

	@Override
	public ResourceFactory create(ResourceMetadata resourceMetadata, ClassLoader classLoader, ApplicationContext parentApplicationContext)
	{
		// The iteration order of the collection decides which builder wins when several accept,
		// for example one for a parent metadata class listed ahead of one for its subclass.
		for (AcceptingResourceFactoryBuilder resourceLifecycleControllerFactory : resourceLifecycleControllerFactories)
		{
			if (resourceLifecycleControllerFactory.accepts(resourceMetadata))
			{
				return resourceLifecycleControllerFactory.create(resourceMetadata, classLoader, parentApplicationContext);
			}
		}

		// Reached when no builder accepts, including when the collection is empty.
		throw new UnsupportedOperationException("Unsupported ResourceMetadata: " + resourceMetadata);
	}
}
