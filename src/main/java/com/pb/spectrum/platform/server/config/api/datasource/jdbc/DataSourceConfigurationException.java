/*
 * A checked exception with only a message, thrown by the JDBC data source provider's lookups.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

public class DataSourceConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataSourceConfigurationException(String message)
	{
		super(message);
	}
}
