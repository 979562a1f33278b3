/*
 * A licensed feature with an id, a name, an enabled flag that can change and a set of modes looked
 * up by name. The constructor indexes the given modes by name in their given order.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Feature
{
	private final String id;
	private final String name;
	/**
	 * Volatile, so a change made by setEnabled on one thread is seen by readers on other threads.
	 */
	private volatile boolean enabled;
	private final Map<String, Mode> modes = new LinkedHashMap<>();

	public Feature(String id, String name, boolean enabled, Collection<Mode> modes)
	{
		this.id = id;
		this.name = name;
		this.enabled = enabled;
		if (modes != null)
		{
			for (Mode mode : modes)
			{
				// Keyed by mode name; when two modes share a name the later one replaces the
				// earlier, but the entry keeps the first one's place in the order.
				this.modes.put(mode.getName(), mode);
			}
		}
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public Mode getMode(String name)
	{
		// A null name returns null without a lookup, so a mode stored under a null name is never
		// returned.
		return (name != null) ? modes.get(name) : null;
	}
}
