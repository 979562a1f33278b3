/*
 * Exception type for JDBC driver runtime failures, built from either a wrapped cause or a message
 * text, each passed straight to SpectrumException.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * Exceptions related to JDBC driver runtime classes.
 * 
 */
public class JdbcDriverRuntimeException
	extends SpectrumException
{

	public JdbcDriverRuntimeException(Throwable source)
	{
		super(source);
	}

	public JdbcDriverRuntimeException(String messageText)
	{
		super(messageText);
	}

}
