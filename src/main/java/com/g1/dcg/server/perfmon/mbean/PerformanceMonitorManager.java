package com.g1.dcg.server.perfmon.mbean;

import com.g1.dcg.server.perfmon.MonitorFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Switches the performance monitors of this JVM and of the remote component JVMs registered with it.
 */
@ManagedResource(description = "Performance monitors")
public class PerformanceMonitorManager
{
	private static final Logger logger = LoggerFactory.getLogger(PerformanceMonitorManager.class);

	private static final List<RemoteMonitor> remoteMonitors = new CopyOnWriteArrayList<RemoteMonitor>();

	public static void addRemoteMonitor(RemoteMonitor monitor)
	{
		if (monitor == null)
		{
			return;
		}
		remoteMonitors.add(monitor);
		if (MonitorFactory.isEnabled())
		{
			try
			{
				monitor.enable();
			}
			catch (RemoteException e)
			{
				logger.warn("Unable to enable a remote monitor", e);
			}
		}
	}

	public static void removeRemoteMonitor(RemoteMonitor monitor)
	{
		remoteMonitors.remove(monitor);
	}

	@ManagedOperation(description = "Enables the monitors")
	public void enable()
	{
		MonitorFactory.enable();
		for (RemoteMonitor monitor : remoteMonitors)
		{
			try
			{
				monitor.enable();
			}
			catch (RemoteException e)
			{
				logger.warn("Unable to enable a remote monitor", e);
			}
		}
	}

	@ManagedOperation(description = "Disables the monitors")
	public void disable()
	{
		MonitorFactory.disable();
		for (RemoteMonitor monitor : remoteMonitors)
		{
			try
			{
				monitor.disable();
			}
			catch (RemoteException e)
			{
				logger.warn("Unable to disable a remote monitor", e);
			}
		}
	}

	@ManagedAttribute(description = "Whether the monitors are enabled")
	public boolean isEnabled()
	{
		return MonitorFactory.isEnabled();
	}

	@ManagedOperation(description = "Clears the figures of the monitors")
	public void reset()
	{
		MonitorFactory.reset();
		for (RemoteMonitor monitor : remoteMonitors)
		{
			try
			{
				monitor.reset();
			}
			catch (RemoteException e)
			{
				logger.warn("Unable to reset a remote monitor", e);
			}
		}
	}

	@ManagedAttribute(description = "The figures of the monitors, those of remote components included")
	public List<String> getMonitorMetrics()
	{
		List<String> lines = new ArrayList<String>(MonitorFactory.getMonitorMetrics());
		for (RemoteMonitor monitor : remoteMonitors)
		{
			try
			{
				for (Object line : monitor.getMonitorMetrics())
				{
					lines.add(String.valueOf(line));
				}
			}
			catch (RemoteException e)
			{
				logger.warn("Unable to read a remote monitor", e);
			}
		}
		return lines;
	}
}
