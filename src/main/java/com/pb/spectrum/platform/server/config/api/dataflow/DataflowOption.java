/*
 * A dataflow-level option together with the stage options it feeds. Each target chooses stages by
 * id or by name. translateOption turns a map of supplied values into per-stage option names,
 * falling back to the option's default value.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.g1.dcg.stage.metadata.Option;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowOption implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(required = true)
	private Option option;

	@XmlElement(name = "target")
	private List<OptionTarget> targets = new ArrayList<>();

	public Option getOption()
	{
		return option;
	}

	public Collection<OptionTarget> getMatchingTarget(String stageId, String stageName)
	{
		List<OptionTarget> matching = new ArrayList<>();
		if (targets != null)
		{
			for (OptionTarget target : targets)
			{
				if (target.matches(stageId, stageName))
				{
					matching.add(target);
				}
			}
		}
		// Returns null rather than an empty collection when nothing matches, so callers must check
		// for null; translateOption relies on this.
		return matching.isEmpty() ? null : matching;
	}

	public Map<String, String> translateOption(Map<String, String> values, String stageId, String stageName)
	{
		Map<String, String> translated = new HashMap<>();
		Collection<OptionTarget> matching = getMatchingTarget(stageId, stageName);
		// With no matching target or no option definition, the result is an empty map.
		if (matching == null || option == null)
		{
			return translated;
		}
		String name = option.getName();
		// A null map, or a missing or null value, falls back to the default. If the default is
		// null too, nothing is emitted.
		String value = (values != null) ? values.get(name) : null;
		if (value == null)
		{
			value = option.getDefaultValue();
		}
		if (value != null)
		{
			for (OptionTarget target : matching)
			{
				// Example: with value US for option Country and targets renaming it to country and
				// addressCountry, the result is {country=US, addressCountry=US}. Targets that
				// translate to the same name collapse into one entry.
				translated.put(target.translateOptionName(name), value);
			}
		}
		return translated;
	}
}
