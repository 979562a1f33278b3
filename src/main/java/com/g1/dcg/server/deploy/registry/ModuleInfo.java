package com.g1.dcg.server.deploy.registry;

import java.io.Serializable;
import java.util.Properties;

/**
 * Where the server's modules live and the system properties their components run with.
 */
public class ModuleInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String modulePath;
	private Properties systemProperties = new Properties();

	public String getModulePath()
	{
		return modulePath;
	}

	public void setModulePath(String modulePath)
	{
		this.modulePath = modulePath;
	}

	public Properties getSystemProperties()
	{
		return systemProperties;
	}
}
