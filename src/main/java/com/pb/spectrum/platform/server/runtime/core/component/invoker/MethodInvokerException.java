/*
 * An unchecked exception for method invocation failures, with constructors for a message, a cause,
 * or both.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

public class MethodInvokerException extends RuntimeException
{
	public MethodInvokerException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MethodInvokerException(String message)
	{
		super(message);
	}

	public MethodInvokerException(Throwable cause)
	{
		super(cause);
	}

}
