/*
 * Remote interface, also a RemoteMonitor, for a controller that can be initialized, asked for a
 * port and closed, each call possibly throwing RemoteException. Its constants give a property key,
 * the controller's name, a default buffer size of 524288 bytes and four result-type codes.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.server.perfmon.mbean.RemoteMonitor;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MethodInvokerController extends RemoteMonitor, Remote {
	public static final String CLASS_NAME = "remote.component.class.name";
	public static final String CONTROLLER_NAME = "MethodInvokerController";
	public static final long DEFAULT_BUFFER_SIZE = 512L*1024L;
	public static final byte NORMAL_RESULT = 0;
	public static final byte EXCEPTION_RESULT = 1;
	public static final byte EXCEPTION_DESCRIPTION_RESULT = 2;
	public static final byte UNRECOVERABLE_RESULT = 3;

	public void initialize() throws RemoteException;

	public int getPort() throws RemoteException;
	
	public void close() throws RemoteException;
}
