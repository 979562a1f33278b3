/*
 * License terms: a CPU limit, an OS type, a host name and modules looked up by name. The
 * constructor indexes the modules by name in their given order.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class License
{
	private final int cpuLimit;
	private final String osType;
	private final String hostName;
	private final Map<String, Module> modules = new LinkedHashMap<>();

	public License()
	{
		// An empty license: cpuLimit -1, null OS type and host name, and no modules, so every
		// getModule call returns null.
		this(-1, null, null, null);
	}

	public License(int cpuLimit, String osType, String hostName, Collection<Module> modules)
	{
		this.cpuLimit = cpuLimit;
		this.osType = osType;
		this.hostName = hostName;
		if (modules != null)
		{
			for (Module module : modules)
			{
				// Modules with the same name collapse to the last one given.
				this.modules.put(module.getName(), module);
			}
		}
	}

	public int getCpuLimit()
	{
		return cpuLimit;
	}

	public String getOsType()
	{
		return osType;
	}

	public String getHostName()
	{
		return hostName;
	}

	public Module getModule(String name)
	{
		// A null name gives null rather than looking up a null key.
		return (name != null) ? modules.get(name) : null;
	}
}
