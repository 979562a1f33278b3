/*
 * Builds an XML-backed ApplicationContextResourceFactory for ApplicationContextResourceMetadata.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ApplicationContextResourceMetadata;
import com.g1.dcg.component.resource.ResourceMetadata;

import org.springframework.context.ApplicationContext;

public class ApplicationContextResourceFactoryBuilder extends AcceptingResourceFactoryBuilder
{

	protected ApplicationContextResourceFactoryBuilder()
	{
		super(ApplicationContextResourceMetadata.class);
	}

	@Override
	public ResourceFactory create(ResourceMetadata resourceMetadata, ClassLoader classLoader, ApplicationContext parentApplicationContext)
	{
		// The cast holds when create is reached through CompositeResourceFactoryBuilder, which
		// calls it only after accepts returned true. The shared settings are copied first, then
		// the resource name that locates the XML files.
		ApplicationContextResourceMetadata applicationContextResourceMetadata = (ApplicationContextResourceMetadata) resourceMetadata;
		ApplicationContextResourceFactory resourceFactory = new ApplicationContextResourceFactory();
		populateResourceFactory(resourceMetadata, classLoader, parentApplicationContext, resourceFactory);
		resourceFactory.setResourceName(applicationContextResourceMetadata.getResourceName());
		return resourceFactory;
	}

}
