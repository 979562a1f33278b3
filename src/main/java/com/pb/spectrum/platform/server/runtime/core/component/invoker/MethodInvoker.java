/*
 * Runs a reflected Method with given arguments on some target, and releases its resources on
 * close.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.lang.reflect.Method;

public interface MethodInvoker
{
	Object invoke(Method method, Object[] parms)
			throws Exception;
	
	void close() throws Exception;
	
}
