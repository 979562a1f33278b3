package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configured option values of services: &lt;definitions&gt;/services/&lt;ServiceName&gt;.properties, a
 * properties file (option=value, read as UTF-8) whose entries override the default option values of the service's
 * stage. A service without a file has no configuration (null): its stage's defaults apply.
 */
public class FileServiceConfigurationProvider implements ServiceConfigurationProvider
{
	private static final Logger logger = LoggerFactory.getLogger(FileServiceConfigurationProvider.class);

	private File definitionsDir;

	public void setDefinitionsDir(File definitionsDir)
	{
		this.definitionsDir = definitionsDir;
	}

	@Override
	public ServiceConfiguration getService(String name)
	{
		if (definitionsDir == null || name == null || name.isEmpty())
		{
			return null;
		}
		File file = new File(new File(definitionsDir, DefinitionFolder.SERVICES), name + ".properties");
		if (!file.isFile())
		{
			return null;
		}
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			properties.load(in);
		}
		catch (IOException | RuntimeException e)
		{
			logger.warn("Ignoring unreadable service configuration {}: {}", file, DefinitionFolder.describe(e));
			return null;
		}
		Map<String, String> attributes = new LinkedHashMap<>();
		for (String key : properties.stringPropertyNames())
		{
			attributes.put(key, properties.getProperty(key));
		}
		return new ServiceConfiguration(name, attributes);
	}
}
