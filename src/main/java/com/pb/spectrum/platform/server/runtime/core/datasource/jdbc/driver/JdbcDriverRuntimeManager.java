package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;

import java.sql.Driver;

/**
 * Manager for accessing JDBC drivers within the Spectrum Server framework.
 * 
 */
public interface JdbcDriverRuntimeManager
{

	/**
	 * Get the JDBC driver identified by the given name.
	 * 
	 * @param driverName
	 *            the name of the driver to be used
	 * @return the identified driver (and instance is loaded through driver registration info)
	 * @throws JdbcDriverRuntimeException
	 *             if unable to find the driver or issue with creating an instance
	 */
	public Driver getDriver(String driverName)
		throws JdbcDriverRuntimeException;

	/**
	 * Get the driver registration based on the given name.
	 * 
	 * @param driverName
	 *            the name of the driver to be used
	 * @return the registration information for the driver
	 */
	public JdbcDriverRegistration getDriverRegistration(String driverName);

	/**
	 * Register a JDBC driver that can be access by name.
	 * 
	 * @param jdbcDriverRegistration
	 *            the driver registration information
	 */
	public void registerDriver(JdbcDriverRegistration jdbcDriverRegistration);

	/**
	 * Un-register the JDBC driver.
	 * 
	 * @param driverName
	 *            name of the driver to be unregistered
	 */
	public void unregisterDriver(String driverName);

	/**
	 * Whether a driver with the provided name is registered with this manager
	 * 
	 * @param driverName
	 *            name of the driver to lookup
	 * <p/>
	 */
	public boolean isExisting(String driverName);

}
