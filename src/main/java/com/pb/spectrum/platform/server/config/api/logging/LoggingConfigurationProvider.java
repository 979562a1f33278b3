/*
 * Lists the logging configurations and reports the log-last-record-read-on-error flag.
 */
package com.pb.spectrum.platform.server.config.api.logging;

import java.util.Collection;

public interface LoggingConfigurationProvider
{
	Collection<LoggingConfiguration> listLoggingConfigurations();

	boolean getLogLastRecordReadOnError();
}
