package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * Exception related to the runtime management of JDBC data sources.
 * 
 */
public class JdbcDataSourceRuntimeException
	extends SpectrumException
{

	public JdbcDataSourceRuntimeException(String messageText)
	{
		super(messageText);
	}

	public JdbcDataSourceRuntimeException(Throwable source)
	{
		super(source);
	}

}
