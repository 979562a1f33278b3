/*
 * Builds the start-up MonitorConfiguration from three settings: the enabled monitor types, the
 * flows they apply to and a preview flag. Both list setters clear their list, then fill it through
 * split. getMonitorConfiguration builds a new MonitorConfiguration on each call from the held
 * lists.
 */
package com.pb.spectrum.platform.server.config.settings;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfiguration;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitors switched on at start, from the settings: monitors.enabled (comma separated MonitorType names),
 * monitors.flows (the flows they watch, comma separated; none: every flow) and monitors.preview.
 */
public class SettingsMonitorConfigurationProvider implements MonitorConfigurationProvider
{
	private final List<MonitorType> enabled = new ArrayList<>();
	private final List<String> flows = new ArrayList<>();
	private boolean preview;

	public void setEnabled(String names)
	{
		enabled.clear();
		for (String name : split(names))
		{
			// valueOf needs the exact constant name after trimming, or it throws
			// IllegalArgumentException, leaving the types added before the bad name in the list.
			enabled.add(MonitorType.valueOf(name));
		}
	}

	public void setFlows(String names)
	{
		flows.clear();
		flows.addAll(split(names));
	}

	public void setPreview(boolean preview)
	{
		this.preview = preview;
	}

	@Override
	public MonitorConfiguration getMonitorConfiguration()
	{
		return new MonitorConfiguration(preview, enabled, flows);
	}

	/**
	 * Null gives an empty list, and blank items are dropped, e.g. " A , ,B" gives [A, B].
	 */
	private static List<String> split(String value)
	{
		List<String> parts = new ArrayList<>();
		if (value != null)
		{
			for (String part : value.split(","))
			{
				if (!part.trim().isEmpty())
				{
					parts.add(part.trim());
				}
			}
		}
		return parts;
	}
}
