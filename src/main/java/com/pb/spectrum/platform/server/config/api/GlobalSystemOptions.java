/*
 * Collects prefixed entries from settings properties into a shared option map and hands out copies
 * of it. Both methods lock on that map, so a read never sees a half-applied settings update.
 */
package com.pb.spectrum.platform.server.config.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GlobalSystemOptions
{
	private static final String SETTING_PREFIX = "system.option.";

	private final Map<String, Serializable> systemOptions = new HashMap<>();

	public Map<String, Serializable> getSystemOptions()
	{
		synchronized (systemOptions)
		{
			// The snapshot lets callers iterate over or change the result without holding the lock
			// and without touching the stored options.
			return new HashMap<>(systemOptions);
		}
	}

	/**
	 * Takes the settings named system.option.&lt;option&gt; as the system option &lt;option&gt;.
	 */
	public void setSettings(Properties settings)
	{
		synchronized (systemOptions)
		{
			for (String name : settings.stringPropertyNames())
			{
				if (name.startsWith(SETTING_PREFIX))
				{
					// The prefix is stripped, so system.option.timeout is stored under timeout.
					// Values are always the property strings, and an option already present is
					// overwritten. Options missing from the new settings stay as they were.
					systemOptions.put(name.substring(SETTING_PREFIX.length()), settings.getProperty(name));
				}
			}
		}
	}
}
