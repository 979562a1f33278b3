package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;

import java.sql.Driver;

/**
 * Factory interface to create JDBC drivers based on registration info.
 * 
 */
public interface JdbcDriverFactory
{

	/**
	 * Create the driver based on the given registration.
	 * 
	 * @param jdbcRegistration
	 *            the JDBC driver registration info
	 * @return the driver based on the given JDBC registration info
	 * @throws JdbcDriverRuntimeException
	 *             if the driver couldn't be created
	 */
	public Driver create(JdbcDriverRegistration jdbcRegistration)
		throws JdbcDriverRuntimeException;

}
