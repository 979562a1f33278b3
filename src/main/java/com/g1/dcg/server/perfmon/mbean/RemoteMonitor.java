package com.g1.dcg.server.perfmon.mbean;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The performance monitors of another JVM.
 */
public interface RemoteMonitor extends Remote
{
	void enable() throws RemoteException;
}
