/*
 * Turns the logging.levels setting into LoggingConfiguration entries of a logger name and a level
 * text, and holds a separately set flag for logging the last record read on error. setLevels
 * replaces the whole list on each call, so the last call wins.
 */
package com.pb.spectrum.platform.server.config.settings;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The log levels applied at start, from the settings: logging.levels is a comma separated list of
 * logger=LEVEL pairs (an empty logger name or "root" is the root logger).
 */
public class SettingsLoggingConfigurationProvider implements LoggingConfigurationProvider
{
	private final List<LoggingConfiguration> configurations = new ArrayList<>();
	private boolean logLastRecordReadOnError;

	public void setLevels(String levels)
	{
		// Cleared first, so a null or blank setting leaves no levels from an earlier call.
		configurations.clear();
		if (levels == null)
		{
			return;
		}
		for (String pair : levels.split(","))
		{
			// Empty items are skipped, so "a=DEBUG,,b=INFO," gives two entries.
			if (pair.trim().isEmpty())
			{
				continue;
			}
			// Splits at the first '=', so "x=y=z" gives logger "x" and level "y=z".
			int eq = pair.indexOf('=');
			if (eq < 0)
			{
				// The list is already cleared, so it keeps the entries added before the bad item.
				throw new IllegalArgumentException("logging.levels: expected logger=LEVEL, found \"" + pair.trim() + "\"");
			}
			String name = pair.substring(0, eq).trim();
			// Matches root in any case, e.g. " ROOT = WARN" becomes ("", "WARN").
			if ("root".equalsIgnoreCase(name))
			{
				name = "";
			}
			configurations.add(new LoggingConfiguration(name, pair.substring(eq + 1).trim()));
		}
	}

	public void setLogLastRecordReadOnError(boolean logLastRecordReadOnError)
	{
		this.logLastRecordReadOnError = logLastRecordReadOnError;
	}

	@Override
	public Collection<LoggingConfiguration> listLoggingConfigurations()
	{
		// A copy, so callers can change the result without touching the held list.
		return new ArrayList<>(configurations);
	}

	@Override
	public boolean getLogLastRecordReadOnError()
	{
		return logLastRecordReadOnError;
	}
}
