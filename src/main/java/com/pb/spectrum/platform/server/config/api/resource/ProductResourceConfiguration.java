package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The configuration of one named resource of a product module: its properties and, for a resource that runs in its
 * own JVM, the VM settings.
 */
@XmlRootElement(name = "productResourceConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductResourceConfiguration implements Serializable
{
	private String product;

	private String module;

	private String name;

	private int maxActive;

	private Map<String, String> properties = new HashMap<>();

	private boolean override;

	private int minimumMemory;

	private int maximumMemory;

	private String vmargs;

	private Map<String, String> environmentVariables = new HashMap<>();

	private Map<String, String> javaProperties = new HashMap<>();

	private int replyTimeout;

	/**
	 * For JAXB: a file that gives no maxActive gets one instance, as a resource with no file does.
	 */
	ProductResourceConfiguration()
	{
		this.maxActive = 1;
	}

	/**
	 * A resource with no settings of its own: one instance, in the server's JVM.
	 */
	public ProductResourceConfiguration(String product, String module, String name)
	{
		this.product = product;
		this.module = module;
		this.name = name;
		this.maxActive = 1;
	}

	/**
	 * Gives the product, module and name that are not set (as read from a file that omits them) these values.
	 */
	public void applyDefaults(String defaultProduct, String defaultModule, String defaultName)
	{
		if (product == null || product.trim().isEmpty())
		{
			product = defaultProduct;
		}
		if (module == null || module.trim().isEmpty())
		{
			module = defaultModule;
		}
		if (name == null || name.trim().isEmpty())
		{
			name = defaultName;
		}
	}

	/**
	 * Puts a module's file overrides over these settings: the JVM of the resource then takes them.
	 */
	public void applyOverrides(ProductResourceFileOverrides overrides)
	{
		if (overrides == null)
		{
			return;
		}
		override = true;
		if (overrides.getJavaProperties() != null)
		{
			javaProperties.putAll(overrides.getJavaProperties());
		}
		if (overrides.getEnvironmentVariables() != null)
		{
			environmentVariables.putAll(overrides.getEnvironmentVariables());
		}
		if (overrides.getVmargs() != null)
		{
			vmargs = overrides.getVmargs();
		}
		if (overrides.getMinimumMemory() > 0)
		{
			minimumMemory = overrides.getMinimumMemory();
		}
		if (overrides.getMaximumMemory() > 0)
		{
			maximumMemory = overrides.getMaximumMemory();
		}
	}

	public String getProduct()
	{
		return product;
	}

	public String getModule()
	{
		return module;
	}

	public String getName()
	{
		return name;
	}

	public int getMaxActive()
	{
		return maxActive;
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}

	public Properties getAsProperties()
	{
		Properties props = new Properties();
		if (properties != null)
		{
			for (Map.Entry<String, String> entry : properties.entrySet())
			{
				if (entry.getKey() != null && entry.getValue() != null)
				{
					props.setProperty(entry.getKey(), entry.getValue());
				}
			}
		}
		return props;
	}

	public boolean isOverride()
	{
		return override;
	}

	public int getMinimumMemory()
	{
		return minimumMemory;
	}

	public int getMaximumMemory()
	{
		return maximumMemory;
	}

	public String getVmargs()
	{
		return vmargs;
	}

	public Map<String, String> getEnvironmentVariables()
	{
		return environmentVariables;
	}

	public Map<String, String> getJavaProperties()
	{
		return javaProperties;
	}

	public int getReplyTimeout()
	{
		return replyTimeout;
	}

	@Override
	public String toString()
	{
		return "ProductResourceConfiguration[" + product + ":" + module + ":" + name + "]";
	}
}
