package com.pb.spectrum.platform.server.common.debug;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Tells the debug registrar (when there is one) of each bean of a module as it is created and destroyed.
 */
public class DebugManagerBeanPostProcessor implements DestructionAwareBeanPostProcessor
{
	private DebugRegistrar debugRegistrar;

	public void setDebugRegistrar(DebugRegistrar debugRegistrar)
	{
		this.debugRegistrar = debugRegistrar;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
	{
		if (debugRegistrar != null)
		{
			debugRegistrar.register(beanName, bean);
		}
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException
	{
		debugRegistrar.unregister(beanName, bean);
	}

	@Override
	public boolean requiresDestruction(Object bean)
	{
		return debugRegistrar != null;
	}
}
