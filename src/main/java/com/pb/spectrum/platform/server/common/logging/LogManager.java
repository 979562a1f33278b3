package com.pb.spectrum.platform.server.common.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Reads and sets the levels of logback loggers. The level "DEFAULT" (or none) makes a logger inherit its
 * parent's level.
 */
public class LogManager
{
	private static final String DEFAULT = "DEFAULT";

	public void setLogLevel(String name, String priority)
	{
		Logger logger = getLogger(name);
		if (logger == null)
		{
			return;
		}
		if (priority == null || priority.trim().isEmpty() || DEFAULT.equalsIgnoreCase(priority.trim()))
		{
			if (!Logger.ROOT_LOGGER_NAME.equals(logger.getName()))
			{
				logger.setLevel(null);
			}
			return;
		}
		String value = priority.trim().toUpperCase();
		if ("WARNING".equals(value))
		{
			value = "WARN";
		}
		else if ("FATAL".equals(value) || "SEVERE".equals(value))
		{
			value = "ERROR";
		}
		Level level = Level.toLevel(value, null);
		if (level == null)
		{
			throw new IllegalArgumentException("Unknown logging level: " + priority);
		}
		logger.setLevel(level);
	}

	/**
	 * @return the level set on the logger, or "DEFAULT" when it inherits its level
	 */
	public String getLogLevel(String name)
	{
		Logger logger = getLogger(name);
		if (logger == null || logger.getLevel() == null)
		{
			return DEFAULT;
		}
		return logger.getLevel().toString();
	}

	private static Logger getLogger(String name)
	{
		ILoggerFactory factory = LoggerFactory.getILoggerFactory();
		if (!(factory instanceof LoggerContext))
		{
			return null;
		}
		String loggerName = name == null || name.isEmpty() ? Logger.ROOT_LOGGER_NAME : name;
		return ((LoggerContext) factory).getLogger(loggerName);
	}
}
