/*
 * Turns any Throwable into a RemoteException whose message names the root cause and its top stack
 * frame. The stack trace itself is copied from the outer throwable, not the root.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.pb.spectrum.platform.server.common.api.ThrowableUtil;

import java.rmi.RemoteException;

public class ExceptionUtil
{
	public static RemoteException createRemoteException(Throwable t)
	{
		RemoteException newException = new RemoteException(createErrorString(t));
		newException.setStackTrace(t.getStackTrace());
		return newException;
	}
	
	public static String createErrorString(Throwable t)
	{
		StringBuilder sb = new StringBuilder();
		
		Throwable r = ThrowableUtil.getRootCause(t);
		sb.append(r);
		// Example: a root cause printing as java.lang.IllegalStateException: bad with top frame
		// Y.m(Y.java:10) yields that text followed by " at Y.m(Y.java:10)". An empty trace adds
		// nothing.
		StackTraceElement[] stackTraceElements = r.getStackTrace();
		if (stackTraceElements.length > 0)
		{
			StackTraceElement e = stackTraceElements[0];
			if (e != null)
			{
				String toString = e.toString();
				if (toString != null)
				{
					sb.append(" at ");
					sb.append(e);
				}
			}
		}
		return sb.toString();		
	}
}
