package com.g1.dcg.server.perfmon.mbean;

import com.g1.dcg.server.perfmon.MonitorFactory;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Holds the performance monitors of the remote component JVMs; each is enabled as it registers when the monitors
 * of this JVM are.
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
}
