package com.pb.spectrum.platform.server.runtime.core.license.impl;

import com.pb.spectrum.platform.server.config.api.license.PlatformMapping;
import com.pb.spectrum.platform.server.config.api.license.PlatformMappingConfigurationProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The OS aliases PlatformPolicy compares: vendorMap maps an OS name as a licence writes it, javaMap an os.name value
 * as the JVM reports it, each to a common alias (set from the Spring XML).
 */
public class PlatformMappingConfigurationProviderImpl implements PlatformMappingConfigurationProvider
{
	private Map<String, String> vendorMap = new HashMap<>();

	private Map<String, String> javaMap = new HashMap<>();

	public void setVendorMap(Map<String, String> vendorMap)
	{
		this.vendorMap = vendorMap;
	}

	public void setJavaMap(Map<String, String> javaMap)
	{
		this.javaMap = javaMap;
	}

	@Override
	public PlatformMapping getPlatformMapping()
	{
		return new PlatformMapping(vendorMap, javaMap);
	}
}
