/*
 * Builds audit loggers that flatten each audit event into one line of text for slf4j.
 * getLoggerFactory binds a product, getLogger binds a logger name, and every log call adds the
 * module and the level.
 */
package com.pb.spectrum.platform.server.common.audit.core;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the audit loggers of the products. Audit records go to the slf4j logger "audit.&lt;name&gt;".
 */
public class AuditLogManager
{
	/**
	 * Returns a new factory on every call; nothing is cached.
	 */
	public AuditLoggerFactory getLoggerFactory(String product)
	{
		return new AuditLoggerFactory(product);
	}

	/**
	 * The audit loggers of one product.
	 */
	public static class AuditLoggerFactory
	{
		private final String product;

		AuditLoggerFactory(String product)
		{
			this.product = product;
		}

		public AuditLogger getLogger(String name)
		{
			// Returns a new wrapper on every call, around the slf4j logger that LoggerFactory
			// supplies for that name.
			return new Slf4jAuditLogger(product, LoggerFactory.getLogger("audit." + name));
		}
	}

	private static final class Slf4jAuditLogger implements AuditLogger
	{
		private final String product;
		private final Logger logger;

		private Slf4jAuditLogger(String product, Logger logger)
		{
			this.product = product;
			this.logger = logger;
		}

		@Override
		public void log(String module, Level level, LogEvent event)
		{
			log(module, level, event, null);
		}

		@Override
		public void log(String module, Level level, LogEvent event, String comment)
		{
			// The line reads "[product/module] <event> <type> '<id>'", then " tags=..." and "
			// data=..." only when they are non-empty, then " : comment" only when the comment is
			// not null.
			String message = "[" + product + "/" + module + "] " + event.getEvent() + " " + event.getObjectType() + " '"
					+ event.getObjectId() + "'" + (event.getTags().isEmpty() ? "" : " tags=" + event.getTags())
					+ (event.getAdditionalData().isEmpty() ? "" : " data=" + event.getAdditionalData())
					+ (comment != null ? " : " + comment : "");
			// Only ERROR is logged at error level; every other level is logged as info.
			if (level == Level.ERROR)
			{
				logger.error(message);
			}
			else
			{
				logger.info(message);
			}
		}
	}
}
