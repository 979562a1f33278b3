package com.pb.spectrum.platform.server.runtime.core.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the server: loads the Spring context (spring/spectrum-server.xml) with the settings file named by the
 * first argument (or the system property spectrum.settings), and closes it on shutdown.
 */
public class SpectrumServer
{
	public static final String SETTINGS_PROPERTY = "spectrum.settings";

	private static final Logger logger = LoggerFactory.getLogger(SpectrumServer.class);

	public static ConfigurableApplicationContext start(String settingsFile)
	{
		if (settingsFile != null)
		{
			System.setProperty(SETTINGS_PROPERTY, settingsFile);
		}
		ConfigurableApplicationContext context = new ClassPathXmlApplicationContext("spring/spectrum-server.xml");
		logger.info("Server started");
		return context;
	}

	public static void main(String[] args)
	{
		ConfigurableApplicationContext context = start(args.length > 0 ? args[0] : null);
		context.registerShutdownHook();
	}
}
