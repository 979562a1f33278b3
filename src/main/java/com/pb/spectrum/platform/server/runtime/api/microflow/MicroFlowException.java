/*
 * An unchecked micro-flow failure that stores its cause's stack trace as text instead of chaining
 * the cause. When no cause was given, getCauseStackTrace falls back to this exception's own trace.
 */
package com.pb.spectrum.platform.server.runtime.api.microflow;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MicroFlowException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	// kept as text: the cause's class may not exist where the exception is read back
	private final String causeStackTrace;

	public MicroFlowException(String message)
	{
		super(message);
		this.causeStackTrace = null;
	}

	public MicroFlowException(Throwable cause)
	{
		// A null cause leaves both the message and the stored trace null.
		super(cause == null ? null : cause.toString());
		this.causeStackTrace = stackTrace(cause);
	}

	public String getCauseStackTrace()
	{
		return causeStackTrace != null ? causeStackTrace : stackTrace(this);
	}

	private static String stackTrace(Throwable throwable)
	{
		if (throwable == null)
		{
			return null;
		}
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
