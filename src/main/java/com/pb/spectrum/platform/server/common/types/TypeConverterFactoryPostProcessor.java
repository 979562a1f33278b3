/*
 * Spring calls postProcessAfterInitialization for each bean as it is created and
 * postProcessBeforeDestruction when it is destroyed. Both act only on beans that are converter
 * factories but not a manager, and requiresDestruction makes that choice.
 */
package com.pb.spectrum.platform.server.common.types;

import com.g1.dcg.stage.type.TypeConverterFactory;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Registers the type converter factory beans of a context with the conversion manager, and unregisters them when
 * the context closes.
 */
public class TypeConverterFactoryPostProcessor implements DestructionAwareBeanPostProcessor
{
	private final TypeConverterFactoryManager typeConverterFactoryManager;

	public TypeConverterFactoryPostProcessor(TypeConverterFactoryManager typeConverterFactoryManager)
	{
		this.typeConverterFactoryManager = typeConverterFactoryManager;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
	{
		// Reusing requiresDestruction keeps registration and unregistration to the same beans; a
		// manager is skipped so it is never registered as one of its own factories.
		if (requiresDestruction(bean))
		{
			typeConverterFactoryManager.register((TypeConverterFactory) bean);
		}
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException
	{
		// Spring calls this only for beans where requiresDestruction returned true, so the cast
		// holds.
		typeConverterFactoryManager.unregister((TypeConverterFactory) bean);
	}

	@Override
	public boolean requiresDestruction(Object bean)
	{
		return bean instanceof TypeConverterFactory && !(bean instanceof TypeConverterFactoryManager);
	}
}
