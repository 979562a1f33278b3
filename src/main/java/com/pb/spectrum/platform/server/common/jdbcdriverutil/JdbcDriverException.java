/*
 * A checked exception that carries either a message or a wrapped cause, set through one of its two
 * constructors.
 */
package com.pb.spectrum.platform.server.common.jdbcdriverutil;

public class JdbcDriverException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JdbcDriverException(String message)
	{
		super(message);
	}

	public JdbcDriverException(Throwable cause)
	{
		super(cause);
	}
}
