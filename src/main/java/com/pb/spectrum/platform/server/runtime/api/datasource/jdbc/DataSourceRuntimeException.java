/*
 * Checked exception created from a message, a cause or both, which callers must declare or catch.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

public class DataSourceRuntimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataSourceRuntimeException(String message)
	{
		super(message);
	}

	public DataSourceRuntimeException(Throwable cause)
	{
		super(cause);
	}

	public DataSourceRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
