/*
 * Holds one run's location overrides in a map that keeps insertion order, so toString lists them
 * in the order they were added.
 */
package com.pb.spectrum.platform.server.runtime.executors.api.pflow;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one process flow run: location overrides keyed {@code "<activity label>|<location name>"}.
 */
public class ProcessflowSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<String, StreamLocation> locations = new LinkedHashMap<String, StreamLocation>();

	public void addLocation(String label, StreamLocation location)
	{
		// Adding a label again replaces its earlier location. getLocation returns null for a label
		// that was never added.
		locations.put(label, location);
	}

	public StreamLocation getLocation(String label)
	{
		return locations.get(label);
	}

	@Override
	public String toString()
	{
		return "ProcessflowSettings [locations=" + locations + "]";
	}
}
