/*
 * Base for builders that choose a resource factory by the runtime class of the ResourceMetadata
 * and pass shared runtime services on to the new factory. The setters are meant to be filled
 * before create; subclasses construct a concrete AbstractApplicationContextResourceFactory and
 * call populateResourceFactory to copy the class loader, parent context, product details and
 * managers into it.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ResourceMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import org.springframework.context.ApplicationContext;

public abstract class AcceptingResourceFactoryBuilder implements ResourceFactoryBuilder
{
	protected StageRuntimeManager stageRuntimeManager;

	protected RESTAdapterRuntimeManager adapterRuntimeManager;

	private StageConfigurationProvider stageConfigurationProvider;

	/**
	 * Metadata type this builder handles; instances of its subclasses are accepted too.
	 */
	private Class<? extends ResourceMetadata> resourceMetadataClass;

	private String displayVersion;

	AcceptingResourceFactoryBuilder(Class<? extends ResourceMetadata> resourceMetadataClass)
	{
		this.resourceMetadataClass = resourceMetadataClass;
	}

	public boolean accepts(ResourceMetadata resourceMetadata)
	{
		// isAssignableFrom matches the given class and its subtypes, so a builder constructed with
		// ResourceMetadata itself would accept every metadata; a null argument throws
		// NullPointerException.
		return resourceMetadataClass.isAssignableFrom(resourceMetadata.getClass());
	}

	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) 
	{
		this.stageRuntimeManager = stageRuntimeManager;
	}

	public void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider)
	{
		this.stageConfigurationProvider = stageConfigurationProvider;
	}

	public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager)
	{
		this.adapterRuntimeManager = adapterRuntimeManager;
	}

	public void setDisplayVersion(String displayVersion)
	{
		this.displayVersion = displayVersion;
	}

	/**
	 * Copies each shared field, plus the metadata's product and product group, into the factory;
	 * any field not set on this builder is copied as null.
	 */
	void populateResourceFactory(ResourceMetadata resourceMetadata, ClassLoader classLoader, ApplicationContext parentApplicationContext,
			AbstractApplicationContextResourceFactory resourceFactory)
	{
		resourceFactory.setClassLoader(classLoader);
		resourceFactory.setParentApplicationContext(parentApplicationContext);
		resourceFactory.setProduct(resourceMetadata.getProduct());
		resourceFactory.setProductGroup(resourceMetadata.getProductGroup());
		resourceFactory.setStageRuntimeManager(stageRuntimeManager);
		resourceFactory.setStageConfigurationProvider(stageConfigurationProvider);
		resourceFactory.setAdapterRuntimeManager(adapterRuntimeManager);
		resourceFactory.setDisplayVersion(displayVersion);
	}
}
