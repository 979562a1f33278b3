/*
 * A named license module whose features are indexed by feature name in their given order.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Module
{
	private final String name;
	private final Map<String, Feature> features = new LinkedHashMap<>();

	public Module(String name, Collection<Feature> features)
	{
		this.name = name;
		if (features != null)
		{
			for (Feature feature : features)
			{
				// Uses the feature's name, not its id, as the key; a repeated name keeps the last
				// feature.
				this.features.put(feature.getName(), feature);
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public Feature getFeature(String name)
	{
		// A null name returns null.
		return (name != null) ? features.get(name) : null;
	}
}
