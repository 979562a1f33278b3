/*
 * Loads a resource's beans from XML bean definition files found on the classpath under the
 * configured resource name.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

public class ApplicationContextResourceFactory extends AbstractApplicationContextResourceFactory
{
	private static final Logger logger = LoggerFactory.getLogger(ApplicationContextResourceFactory.class);

	private static final String RESOURCE_NAME = "resource.name";

	private String resourceName;
	
	/**
	 * Default constructor
	 */
	public ApplicationContextResourceFactory()
	{
	}

	void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	@Override
	protected void updateApplicationContext(GenericApplicationContext applicationContext)
	{
		// The assert runs only when assertions are enabled; otherwise a null name leads to the
		// location classpath*:null.
		assert resourceName != null : "Resource name cannot be null";
		logger.debug("Update ApplicationContext: {}", applicationContext.getApplicationName());
		XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
		// The classpath*: prefix gathers every matching file visible to the context's class
		// loader, so same-named files in several jars all add definitions.
		xmlReader.loadBeanDefinitions("classpath*:" + resourceName);
	}

}
