/*
 * Presents a refreshed Spring context as a server resource. Beans are looked up by name, stage
 * registrations and version and expiration data are gathered from the context's beans, and close
 * or remove shut the context down. It depends on the bean names that
 * AbstractApplicationContextResourceFactory.create registers for the stage set and the stage
 * post-processor.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionAttribute;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRuntimeAnnotationPostProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationContextResource implements ServerResource, UpdatableResource
{
	private Properties properties;

	private ConfigurableApplicationContext applicationContext;

	ApplicationContextResource(Properties properties, ConfigurableApplicationContext applicationContext)
	{
		this.properties = properties;
		this.applicationContext = applicationContext;
	}

	ConfigurableApplicationContext getApplicationContext()
	{
		return applicationContext;
	}

	@Override
	public void close()
	{
		applicationContext.close();
	}

	/**
	 * Sets the remove flag on the stage post-processor before closing, so the flag is already set
	 * while the context shuts down; if that bean cannot be obtained, the exception is ignored and
	 * the context is still closed.
	 */
	@Override
	public void remove()
	{
		try
		{
			StageRuntimeAnnotationPostProcessor postProcessor =
					(StageRuntimeAnnotationPostProcessor) applicationContext.getBean("ApplicationContextResourceFactory.PostProcessor");
			postProcessor.setRemove(true);
		}
		catch (BeansException e)
		{
		}
		applicationContext.close();
	}

	public Object get(String name)
	{
		return applicationContext.getBean(name);
	}

	public Properties getProperties()
	{
		return properties;
	}

	@Override
	public Set<StageMetadata> getStages()
	{
		Set<StageMetadata> stageMetadatas =
				applicationContext.getBeanFactory().getBean("ApplicationContextResourceFactory.StagesRegistrations", Set.class);
		// Returns a copy, so callers cannot change the set held in the context.
		return new HashSet<StageMetadata>(stageMetadatas);
	}

	@Override
	public VersionInfo getVersionInfo()
	{
		// Collects an entry from every Versionable bean; a null result becomes an entry with
		// version N/A, and each entry is renamed to its bean name.
		List<VersionInfo> beanVersionInfos = new ArrayList<VersionInfo>();
		for (String name : applicationContext.getBeanDefinitionNames())
		{
			Object bean = applicationContext.getBean(name);
			if (bean instanceof Versionable)
			{
				Versionable versionable = (Versionable) bean;
				VersionInfo subInfo = versionable.getVersionInfo();
				if (subInfo == null)
				{
					subInfo = new VersionInfo();
					subInfo.setVersion("N/A");
				}
				subInfo.setName(name);
				beanVersionInfos.add(subInfo);
			}
		}

		// With two or more entries, each becomes a child of the result. With exactly one, its
		// version, attributes and children are lifted into the result; for example, a single bean
		// at 2.1 gives a result named after the context with version 2.1. With none, only the name
		// is set.
		VersionInfo info = new VersionInfo(applicationContext.getDisplayName());
		if (beanVersionInfos.size() > 1)
		{
			for (VersionInfo sub : beanVersionInfos)
			{
				info.addVersionInfo(sub);
			}
		}
		else if (beanVersionInfos.size() > 0)
		{
			info.setVersion(beanVersionInfos.get(0).getVersion());
			for (VersionAttribute attr : beanVersionInfos.get(0).getAttributes())
			{
				info.addAttribute(attr.getLabel(), attr.getValue());
			}
			for (VersionInfo childInfo : beanVersionInfos.get(0).getVersionInfos())
			{
				info.addVersionInfo(childInfo);
			}

		}
		return info;
	}

	@Override
	public ExpirationInfo getExpirationInfo()
	{
		// Unlike getVersionInfo, beans that return null are skipped, and every non-null entry
		// becomes a child whatever the count.
		List<ExpirationInfo> beanExpirationInfos = new ArrayList<ExpirationInfo>();
		for (String name : applicationContext.getBeanDefinitionNames())
		{
			Object bean = applicationContext.getBean(name);
			if (bean instanceof Expirable)
			{
				Expirable expirable = (Expirable) bean;
				ExpirationInfo subInfo = expirable.getExpirationInfo();
				if (subInfo != null)
				{
					subInfo.setName(name);
					beanExpirationInfos.add(subInfo);
				}
			}
		}

		ExpirationInfo info = new ExpirationInfo(applicationContext.getDisplayName());
		for (ExpirationInfo sub : beanExpirationInfos)
		{
			info.add(sub);
		}
		return info;

	}

}
