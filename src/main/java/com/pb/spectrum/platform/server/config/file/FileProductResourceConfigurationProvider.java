/*
 * Builds product resource configurations from XML files under resources/<product>/<module> in the
 * definitions directory and lays per-module overrides held in memory over them. get reads one
 * file, or makes a default configuration when the file is absent. The listing reads every .xml
 * file of a module in sorted order. Both paths apply the overrides stored by setOverrides under
 * the key product:module, so overrides show up only in reads made after they are set. The creation
 * and removal callbacks keep just the last reported state per resource in memory and log it.
 */
package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceArtifacts;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceFileOverrides;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configurations of the product resources, from the definitions folder:
 * &lt;definitions&gt;/resources/&lt;product&gt;/&lt;module&gt;/&lt;name&gt;.xml, each one
 * &lt;productResourceConfiguration&gt; (the JAXB binding of {@link ProductResourceConfiguration}; product, module and
 * name default to the folders and the file's name). A resource with no file gets the defaults (one instance, in the
 * server's JVM). A module's file overrides (java.properties, env.properties, java.vmargs) are kept for the run and put
 * over the configurations of its resources.
 */
public class FileProductResourceConfigurationProvider implements ProductResourceConfigurationProvider
{
	private static final Logger logger = LoggerFactory.getLogger(FileProductResourceConfigurationProvider.class);

	static final String RESOURCES = "resources";
	private static final String SUFFIX = ".xml";

	private File definitionsDir;
	/**
	 * Keyed by product:module as built by key(); concurrent maps let the callbacks, setOverrides
	 * and reads use them from different threads without outside locking.
	 */
	private final Map<String, ProductResourceFileOverrides> overrides = new ConcurrentHashMap<>();
	/**
	 * One state string per resource, overwritten by each report and removed on a successful
	 * removal.
	 */
	private final Map<ProductResourceIdentifier, String> status = new ConcurrentHashMap<>();

	public void setDefinitionsDir(String definitionsDir)
	{
		this.definitionsDir = new File(definitionsDir);
	}

	@Override
	public ProductResourceConfiguration get(ProductResourceIdentifier id) throws ProductResourceConfigurationException
	{
		// The file is the resource name plus .xml, e.g. product P, module M and name N give
		// resources/P/M/N.xml.
		File file = new File(moduleDir(id.getProduct(), id.getModule()), id.getName() + SUFFIX);
		ProductResourceConfiguration config = file.isFile() ? read(file, id.getProduct(), id.getModule(), id.getName())
				: new ProductResourceConfiguration(id.getProduct(), id.getModule(), id.getName());
		// A module with no stored overrides passes null here.
		config.applyOverrides(overrides.get(key(id.getProduct(), id.getModule())));
		return config;
	}

	@Override
	public Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product, String module)
			throws ProductResourceConfigurationException
	{
		List<ProductResourceConfiguration> configs = new ArrayList<>();
		// listFiles gives null when the module folder is missing or cannot be listed, which leaves
		// the result empty.
		File[] files = moduleDir(product, module).listFiles((dir, name) -> name.endsWith(SUFFIX));
		if (files != null)
		{
			// Sorting by path gives a stable order, e.g. A.xml before B.xml.
			Arrays.sort(files);
			for (File file : files)
			{
				// Strips the suffix, e.g. Geocoder.xml gives the name Geocoder, which read() then
				// requires the file to agree with.
				String name = file.getName().substring(0, file.getName().length() - SUFFIX.length());
				// An unreadable or mismatched file throws and ends the whole listing, rather than
				// being skipped.
				ProductResourceConfiguration config = read(file, product, module, name);
				config.applyOverrides(overrides.get(key(product, module)));
				configs.add(config);
			}
		}
		return configs;
	}

	@Override
	public void setOverrides(String product, String module, ProductResourceFileOverrides fileOverrides)
	{
		// Null clears the module's overrides, so later reads no longer get them.
		if (fileOverrides == null)
		{
			overrides.remove(key(product, module));
		}
		else
		{
			overrides.put(key(product, module), fileOverrides);
		}
	}

	@Override
	public void resourceCreationStart(ProductResourceIdentifier id, String clusterNodeId)
	{
		record(id, clusterNodeId, "starting");
	}

	@Override
	public void resourceCreationSuccess(ProductResourceIdentifier id, ProductResourceArtifacts artifacts, String clusterNodeId)
	{
		record(id, clusterNodeId, "created");
	}

	@Override
	public void resourceCreationFailed(ProductResourceIdentifier id, String clusterNodeId, String message)
	{
		record(id, clusterNodeId, "failed: " + message);
	}

	@Override
	public void resourceRemovalSuccess(ProductResourceIdentifier id, String clusterNodeId)
	{
		// Removal drops the state entirely, so getStatus returns null afterwards, while a failed
		// removal keeps a state.
		status.remove(id);
		logger.info("Product resource {} removed on {}", id, clusterNodeId);
	}

	@Override
	public void resourceRemovalFailure(ProductResourceIdentifier id, String clusterNodeId, String message)
	{
		record(id, clusterNodeId, "removal failed: " + message);
	}

	/**
	 * @return the last state a resource reported ("starting", "created", "failed: ..."), or null
	 */
	public String getStatus(ProductResourceIdentifier id)
	{
		return status.get(id);
	}

	private void record(ProductResourceIdentifier id, String clusterNodeId, String state)
	{
		// The cluster node id goes only to the log; reports from different nodes overwrite one
		// another's state.
		status.put(id, state);
		logger.info("Product resource {} on {}: {}", id, clusterNodeId, state);
	}

	private File moduleDir(String product, String module)
	{
		return new File(new File(new File(definitionsDir, RESOURCES), product), module);
	}

	private ProductResourceConfiguration read(File file, String product, String module, String name)
			throws ProductResourceConfigurationException
	{
		try
		{
			ProductResourceConfiguration config = DefinitionFolder.read(file, ProductResourceConfiguration.class);
			// Defaults fill product, module and name from the folders and the file name before the
			// check, so the check fails only when the file states a different value.
			config.applyDefaults(product, module, name);
			if (!product.equals(config.getProduct()) || !module.equals(config.getModule()) || !name.equals(config.getName()))
			{
				// Thrown as a JAXBException so a mismatch is wrapped in the catch below like a
				// parse error.
				throw new JAXBException("product, module and name must be " + product + ", " + module + " and " + name);
			}
			return config;
		}
		catch (JAXBException | IOException e)
		{
			throw new ProductResourceConfigurationException(new IllegalArgumentException("Unreadable product resource " + file, e));
		}
	}

	private static String key(String product, String module)
	{
		// Joins the two with a colon, e.g. product P and module M give P:M.
		return product + ":" + module;
	}
}
