/*
 * Spring post-processor that keeps a list of file browser beans: each is added once initialised
 * and removed just before it is destroyed, so the list follows the lifecycle of those beans.
 */
package com.pb.spectrum.platform.server.common.filebrowser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Collects the file browsers that modules declare as beans, while their modules are deployed.
 */
public class FileBrowserPostProcessor implements DestructionAwareBeanPostProcessor
{
	/**
	 * Copy-on-write lets beans be added or removed while the list is being read.
	 */
	private final List<FileBrowserWrapper> fileBrowsers = new CopyOnWriteArrayList<>();

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
	{
		if (bean instanceof FileBrowserWrapper)
		{
			fileBrowsers.add((FileBrowserWrapper) bean);
		}
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException
	{
		fileBrowsers.remove(bean);
	}

	@Override
	public boolean requiresDestruction(Object bean)
	{
		// Only file browser beans need the destruction callback, since only they can be in the
		// list.
		return bean instanceof FileBrowserWrapper;
	}
}
