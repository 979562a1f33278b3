package com.pb.spectrum.platform.server.runtime.core.monitors.impl;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfiguration;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitors switched on in the settings: a comma-separated list of {@link MonitorType} names, the flows they
 * apply to (all when none is named) and the preview monitor switch.
 */
public class SettingsMonitorConfiguration implements MonitorConfigurationProvider
{
	private String enabledMonitors;
	private String flowNames;
	private boolean previewMonitorEnabled;

	public void setEnabledMonitors(String enabledMonitors)
	{
		this.enabledMonitors = enabledMonitors;
	}

	public void setFlowNames(String flowNames)
	{
		this.flowNames = flowNames;
	}

	public void setPreviewMonitorEnabled(boolean previewMonitorEnabled)
	{
		this.previewMonitorEnabled = previewMonitorEnabled;
	}

	@Override
	public MonitorConfiguration getMonitorConfiguration()
	{
		List<MonitorType> monitors = new ArrayList<>();
		for (String name : split(enabledMonitors))
		{
			monitors.add(MonitorType.valueOf(name));
		}
		return new MonitorConfiguration(previewMonitorEnabled, monitors, split(flowNames));
	}

	private static List<String> split(String value)
	{
		List<String> names = new ArrayList<>();
		if (value != null)
		{
			for (String name : value.split(","))
			{
				if (!name.trim().isEmpty())
				{
					names.add(name.trim());
				}
			}
		}
		return names;
	}
}
