package com.pb.spectrum.platform.server.runtime.core.server;

import com.pb.spectrum.platform.server.config.api.GlobalSystemOptions;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Starts the server: loads the Spring context (spring/spectrum-server.xml) with the settings file named by the
 * first argument (or the system property spectrum.settings), and closes it on shutdown. Settings named
 * system.option.&lt;name&gt; become the system option &lt;name&gt; of the globalSystemOptions bean.
 */
public class SpectrumServer
{
	public static final String SETTINGS_PROPERTY = "spectrum.settings";

	public static final String SYSTEM_OPTION_PREFIX = "system.option.";

	private static final String DEFAULT_SETTINGS = "classpath:spectrum-server.properties";

	private static final Logger logger = LoggerFactory.getLogger(SpectrumServer.class);

	public static ConfigurableApplicationContext start(String settingsFile) throws IOException
	{
		if (settingsFile != null)
		{
			System.setProperty(SETTINGS_PROPERTY, settingsFile);
		}
		ConfigurableApplicationContext context = new ClassPathXmlApplicationContext("spring/spectrum-server.xml");
		putSystemOptions(context);
		logger.info("Server started");
		return context;
	}

	/** the settings named system.option.* (resolved as the context resolves them) into globalSystemOptions */
	private static void putSystemOptions(ConfigurableApplicationContext context) throws IOException
	{
		Properties settings = new Properties();
		for (String location : new String[] { DEFAULT_SETTINGS, System.getProperty(SETTINGS_PROPERTY, DEFAULT_SETTINGS) })
		{
			PropertiesLoaderUtils.fillProperties(settings, context.getResource(location));
		}
		Map<String, Serializable> options = new HashMap<>();
		for (String name : settings.stringPropertyNames())
		{
			if (name.startsWith(SYSTEM_OPTION_PREFIX))
			{
				options.put(name.substring(SYSTEM_OPTION_PREFIX.length()), context.getBeanFactory().resolveEmbeddedValue("${" + name + "}"));
			}
		}
		context.getBean("globalSystemOptions", GlobalSystemOptions.class).setSystemOptions(options);
	}

	public static void main(String[] args) throws IOException
	{
		ConfigurableApplicationContext context = start(args.length > 0 ? args[0] : null);
		context.registerShutdownHook();
	}
}
