/*
 * Builds a ServiceConfiguration from a stage interface, taking each option's default value as the
 * service's attribute.
 */
package com.pb.spectrum.platform.server.config.api.service;

import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.StageInterface;

import java.util.HashMap;
import java.util.Map;

public final class ServiceConfigurationConverter
{
	private ServiceConfigurationConverter()
	{
	}

	public static ServiceConfiguration createService(String name, StageInterface stageInterface)
			throws ServiceConfigurationException
	{
		// Blank names are rejected before any options are looked at.
		if (name == null || name.trim().isEmpty())
		{
			throw new ServiceConfigurationException("A service needs a name");
		}
		Map<String, String> attributes = new HashMap<>();
		if (stageInterface != null && stageInterface.getOptions() != null)
		{
			for (Option option : stageInterface.getOptions())
			{
				// Options without a default are left out rather than stored as null; if two
				// options share a name, the later default wins.
				if (option.getDefaultValue() != null)
				{
					attributes.put(option.getName(), option.getDefaultValue());
				}
			}
		}
		return new ServiceConfiguration(name, attributes);
	}
}
