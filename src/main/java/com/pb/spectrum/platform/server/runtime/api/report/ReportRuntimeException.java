/*
 * A checked exception for report runtime failures that only wraps a cause.
 */
package com.pb.spectrum.platform.server.runtime.api.report;

public class ReportRuntimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReportRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
