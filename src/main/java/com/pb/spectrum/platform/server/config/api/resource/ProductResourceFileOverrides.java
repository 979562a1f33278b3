/*
 * Carries the Java properties, environment variables, VM arguments and memory limits that
 * ProductResourceConfiguration.applyOverrides merges over a resource's settings.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Map;

/**
 * Settings a module's java.properties, env.properties and java.vmargs files put over its resource configurations.
 */
public class ProductResourceFileOverrides implements Serializable
{
	/**
	 * applyOverrides skips a null map; entries of a non-null map replace those of the same key and
	 * leave other keys in place.
	 */
	private Map<String, String> javaProperties;
	private Map<String, String> environmentVariables;
	/**
	 * A null value leaves the configured VM arguments unchanged; any other value, even an empty
	 * one, replaces them.
	 */
	private String vmargs;
	/**
	 * Zero or negative means unset, because applyOverrides copies only positive memory values.
	 */
	private int minimumMemory;
	private int maximumMemory;

	public Map<String, String> getJavaProperties()
	{
		return javaProperties;
	}

	public void setJavaProperties(Map<String, String> javaProperties)
	{
		this.javaProperties = javaProperties;
	}

	public Map<String, String> getEnvironmentVariables()
	{
		return environmentVariables;
	}

	public void setEnvironmentVariables(Map<String, String> environmentVariables)
	{
		this.environmentVariables = environmentVariables;
	}

	public String getVmargs()
	{
		return vmargs;
	}

	public void setVmargs(String vmargs)
	{
		this.vmargs = vmargs;
	}

	public int getMinimumMemory()
	{
		return minimumMemory;
	}

	public void setMinimumMemory(int minimumMemory)
	{
		this.minimumMemory = minimumMemory;
	}

	public int getMaximumMemory()
	{
		return maximumMemory;
	}

	public void setMaximumMemory(int maximumMemory)
	{
		this.maximumMemory = maximumMemory;
	}
}
