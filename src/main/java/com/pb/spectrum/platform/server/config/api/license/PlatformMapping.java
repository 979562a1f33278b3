/*
 * Holds two string-to-string maps, vendorMap and javaMap, each copied when the object is built.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.HashMap;
import java.util.Map;

public class PlatformMapping
{
	private final Map<String, String> vendorMap;
	private final Map<String, String> javaMap;

	public PlatformMapping(Map<String, String> vendorMap, Map<String, String> javaMap)
	{
		// Each map is copied so that later changes by the caller are not seen; null stays null, so
		// the getters can return null.
		this.vendorMap = (vendorMap != null) ? new HashMap<>(vendorMap) : null;
		this.javaMap = (javaMap != null) ? new HashMap<>(javaMap) : null;
	}

	public Map<String, String> getVendorMap()
	{
		return vendorMap;
	}

	public Map<String, String> getJavaMap()
	{
		return javaMap;
	}
}
