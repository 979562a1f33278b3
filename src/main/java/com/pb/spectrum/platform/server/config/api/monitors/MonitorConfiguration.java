/*
 * Holds which monitor types are on, the flow names they apply to, and the preview monitor flag.
 * JAXB binds these from repeated enabledMonitor and flowName elements. isEnabled combines the type
 * check with the flow filter, and an empty flow set means all flows.
 */
package com.pb.spectrum.platform.server.config.api.monitors;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The monitors switched on, for the flows named (every flow when none is named), and the preview monitor switch.
 */
@XmlRootElement(name = "monitorConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorConfiguration implements Serializable
{
	private boolean previewMonitorEnabled;

	@XmlElement(name = "enabledMonitor")
	private Set<MonitorType> enabledMonitors = new HashSet<>();

	@XmlElement(name = "flowName")
	private Set<String> flowNames = new HashSet<>();

	/**
	 * For JAXB only; both sets start as empty HashSets that unmarshalling fills.
	 */
	private MonitorConfiguration()
	{
	}

	public MonitorConfiguration(boolean previewMonitorEnabled, Collection<MonitorType> enabledMonitors,
			Collection<String> flowNames)
	{
		this.previewMonitorEnabled = previewMonitorEnabled;
		// EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so null or
		// empty input takes the noneOf branch.
		this.enabledMonitors = enabledMonitors == null || enabledMonitors.isEmpty()
				? EnumSet.noneOf(MonitorType.class) : EnumSet.copyOf(enabledMonitors);
		// Copies the names, so later changes by the caller are not seen; null gives an empty set,
		// which matches every flow.
		this.flowNames = flowNames == null ? new HashSet<>() : new HashSet<>(flowNames);
	}

	public boolean isPreviewMonitorEnabled()
	{
		return previewMonitorEnabled;
	}

	public boolean isEnabled(MonitorType monitor, String flowName)
	{
		// Example: with StageUsage enabled and flowNames {"A"}, (StageUsage, "A") gives true,
		// (StageUsage, "B") gives false, and (ServiceRequest, "A") gives false.
		return enabledMonitors.contains(monitor) && (flowNames.isEmpty() || flowNames.contains(flowName));
	}
}
