package com.g1.dcg.server.perfmon.mbean;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The performance monitors of another JVM.
 */
public interface RemoteMonitor extends Remote
{
	void enable() throws RemoteException;

	void disable() throws RemoteException;

	boolean isEnabled() throws RemoteException;

	void reset() throws RemoteException;

	List getMonitorMetrics() throws RemoteException;
}
