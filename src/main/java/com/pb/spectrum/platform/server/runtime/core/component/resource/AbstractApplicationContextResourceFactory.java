/*
 * Builds a Spring GenericApplicationContext for each resource and wraps it in an
 * ApplicationContextResource. The setters are filled in by
 * AcceptingResourceFactoryBuilder.populateResourceFactory and hold the shared parent context, the
 * class loader and the runtime managers. create seeds a new child context with the resource id and
 * properties, then lets a subclass add bean definitions through updateApplicationContext. It then
 * attaches post-processors for remote components, caching, web service adapters and stage
 * registration, and refreshes the context. The stage set and the stage post-processor are
 * registered under fixed bean names, which ApplicationContextResource.getStages and remove later
 * look up.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRegistrationSupport;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRuntimeAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.WebServiceAdaptersAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public abstract class AbstractApplicationContextResourceFactory implements ResourceFactory
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractApplicationContextResourceFactory.class);

	/**
	 * Placeholder key under which create stores the resource name, so bean definitions can refer
	 * to ${resource.name}.
	 */
	private static final String RESOURCE_NAME = "resource.name";

	/**
	 * Product group handed to each StageRegistrationSupport; product, below, goes to the
	 * RemoteComponentPostProcessor instead.
	 */
	private String productGroup;

	private String product;

	private ClassLoader classLoader;

	/**
	 * Parent of every context create builds, so beans defined there are visible to the resource's
	 * beans; it must be set before create, which also reads its application name for stage
	 * registration.
	 */
	private ApplicationContext parentApplicationContext;

	private StageRuntimeManager stageRuntimeManager;

	private StageConfigurationProvider stageConfigurationProvider;

	private RESTAdapterRuntimeManager adapterRuntimeManager;

	private String displayVersion;

	/**
	 * Default constructor
	 */
	public AbstractApplicationContextResourceFactory()
	{
	}

	void setParentApplicationContext(ApplicationContext parentApplicationContext)
	{
		this.parentApplicationContext = parentApplicationContext;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}

	void setProductGroup(String productGroup)
	{
		this.productGroup = productGroup;
	}

	public void setClassLoader(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager)
	{
		this.stageRuntimeManager = stageRuntimeManager;
	}

	void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider)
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

	@Override
	public Resource create(String name, Properties properties, int maxActive, VMInfo vmInfo) throws ResourceException
	{
		logger.debug("Creating ApplicationContextResource: {}, {}", name, properties);
		// Each call makes a new child context, so two resources created with the same name still
		// get separate bean instances.
		GenericApplicationContext applicationContext = new GenericApplicationContext(parentApplicationContext);
		applicationContext.setClassLoader(classLoader);
		applicationContext.setDisplayName(name);
		// The name and properties are registered as ready-made singletons before any definitions
		// load, so beans built during refresh can have them injected.
		applicationContext.getBeanFactory().registerSingleton(ResourceAppContext.RESOURCE_ID_BEAN, name);
		applicationContext.getBeanFactory().registerSingleton(ResourceAppContext.PROPERTIES_BEAN, properties);
		// The subclass hook runs once the shared singletons exist and before any post-processor is
		// added; a ResourceException thrown here ends create before refresh.
		updateApplicationContext(applicationContext);

		// maxActive and vmInfo are used only by this post-processor.
		RemoteComponentPostProcessor remoteComponentPostProcessor =
				new RemoteComponentPostProcessor(product, applicationContext, maxActive, vmInfo);
		applicationContext.getBeanFactory().addBeanPostProcessor(remoteComponentPostProcessor);

		applicationContext.getBeanFactory().addBeanPostProcessor(new ResourceCachePostProcessor(applicationContext));

		// The third argument is passed as null, and the application name comes from the parent
		// context, which therefore must be non-null.
		StageRegistrationSupport stageRegSupport = new StageRegistrationSupport(name, productGroup, null, parentApplicationContext.getApplicationName(), stageRuntimeManager,
				stageConfigurationProvider, displayVersion);

		applicationContext.getBeanFactory().registerSingleton(ResourceAppContext.STAGE_REGISTRATION_SUPPORT_BEAN, stageRegSupport);

		WebServiceAdaptersAnnotationPostProcessor adaptersAnnotationPostProcessor = new WebServiceAdaptersAnnotationPostProcessor();
		adaptersAnnotationPostProcessor.setAdapterRuntimeManager(adapterRuntimeManager);
		applicationContext.getBeanFactory().addBeanPostProcessor(adaptersAnnotationPostProcessor);

		// Starts empty and is shared by reference: it is handed to the stage post-processor and
		// registered as a singleton, so ApplicationContextResource.getStages reads this same
		// instance.
		Set<StageMetadata> stages = new HashSet<StageMetadata>();
		applicationContext.getBeanFactory().registerSingleton("ApplicationContextResourceFactory.StagesRegistrations", stages);

		StageRuntimeAnnotationPostProcessor stageRuntimeAnnotationPostProcessor = new StageRuntimeAnnotationPostProcessor();
		stageRuntimeAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
		stageRuntimeAnnotationPostProcessor.setStages(stages);
		applicationContext.getBeanFactory().addBeanPostProcessor(stageRuntimeAnnotationPostProcessor);
		// Registered under this name so that ApplicationContextResource.remove can find the
		// post-processor and call setRemove(true) before closing.
		applicationContext.getBeanFactory().registerSingleton("ApplicationContextResourceFactory.PostProcessor", stageRuntimeAnnotationPostProcessor);

		PropertyPlaceholderConfigurer placeholderConfigurer = new PropertyPlaceholderConfigurer();
		// This writes into the caller's Properties object. That object is also the
		// Resource.Properties singleton and the one the resource returns, so all of them see the
		// key; for the name geo, ${resource.name} resolves to geo.
		properties.setProperty(RESOURCE_NAME, name);
		placeholderConfigurer.setProperties(properties);
		applicationContext.addBeanFactoryPostProcessor(placeholderConfigurer);

		// Refresh runs the placeholder configurer before beans are created, then instantiates
		// singletons through the bean post-processors added above.
		applicationContext.refresh();
		Resource resource = new ApplicationContextResource(properties, applicationContext);
		// getVersionInfo calls getBean for every bean definition name, so lazily defined beans are
		// instantiated now instead of on first use.
		resource.getVersionInfo(); // Trigger an early initialization.
		return resource;
	}

	/**
	 * Called once per create with a context that already holds the id and properties singletons
	 * but is not yet refreshed; implementations register their bean definitions here.
	 */
	protected abstract void updateApplicationContext(GenericApplicationContext applicationContext) throws ResourceException;

}
