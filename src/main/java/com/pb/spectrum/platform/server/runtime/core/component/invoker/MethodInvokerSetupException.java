/*
 * Checked exception for failures while setting up an invoker, offering the message, cause and
 * message-plus-cause constructors of its parent.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

public class MethodInvokerSetupException extends MethodInvokerException
{
	public MethodInvokerSetupException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MethodInvokerSetupException(String message)
	{
		super(message);
	}

	public MethodInvokerSetupException(Throwable cause)
	{
		super(cause);
	}

}
