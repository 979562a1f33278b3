/*
 * Defines the remote component's class as the single bean named default inside the context that
 * AbstractApplicationContextResourceFactory.create builds, and registers its RemoteBeanMetadata
 * alongside it. remoteBeanMetadata must be set before create runs, because
 * updateApplicationContext reads its bean class.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

public class RemoteComponentApplicationContextResourceFactory extends AbstractApplicationContextResourceFactory
{
	private static final Logger logger = LoggerFactory.getLogger(RemoteComponentApplicationContextResourceFactory.class);

	private RemoteBeanMetadata remoteBeanMetadata;


	@Override
	protected void updateApplicationContext(GenericApplicationContext applicationContext) throws ResourceException
	{
		logger.debug("Update ApplicationContext: {}", applicationContext.getApplicationName());
		try
		{
			// When the class has neither suitable public constructor, the NoSuchMethodException is
			// rethrown as a ResourceException, so create fails before refresh.
			BeanDefinition beanDefinition = createBeanDefinition(remoteBeanMetadata.getBeanClass());
			applicationContext.registerBeanDefinition("default", beanDefinition);
			applicationContext.getBeanFactory().registerSingleton(ResourceAppContext.REMOTE_COMPONENT_METADATA, remoteBeanMetadata);
		}
		catch (NoSuchMethodException e)
		{
			throw new ResourceException(e);
		}
	}

	private BeanDefinition createBeanDefinition(Class<?> beanClass) throws NoSuchMethodException
	{
		// Prefers a public constructor taking Properties, with null passed as argument 0;
		// otherwise a public no-argument constructor is required.
		RootBeanDefinition beanDefinition = new RootBeanDefinition(beanClass);
		// setting the constructor argument values
		try
		{
			beanClass.getConstructor(Properties.class);
			ConstructorArgumentValues constructorArgumentValues = new ConstructorArgumentValues();
			// The cast gives a typed null; the bean receives null, not the resource's properties.
			constructorArgumentValues.addIndexedArgumentValue(0, Properties.class.cast(null));
			beanDefinition.setConstructorArgumentValues(constructorArgumentValues);
		}
		catch (NoSuchMethodException e2)
		{
			// Called only to check that the constructor exists; if it is missing too, its
			// NoSuchMethodException propagates to updateApplicationContext.
			beanClass.getConstructor();
		}

		return beanDefinition;
	}
	
	public void setRemoteBeanMetadata(RemoteBeanMetadata remoteBeanMetadata){
		this.remoteBeanMetadata = remoteBeanMetadata;
	}
}
