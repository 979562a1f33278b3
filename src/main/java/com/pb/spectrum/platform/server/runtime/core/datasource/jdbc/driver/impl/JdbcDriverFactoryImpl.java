/*
 * Creates a java.sql.Driver from a registration by loading the named class, through the
 * registration's class loader or through Class.forName when it has none, then calling its
 * no-argument constructor reflectively. Failures to find, access or instantiate the class are
 * wrapped in JdbcDriverRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeException;

import java.sql.Driver;

/**
 * Factory implementation for creating JDBC drivers based on the driver registration information.
 * 
 */
public class JdbcDriverFactoryImpl
	implements JdbcDriverFactory
{

	@Override
	public Driver create(JdbcDriverRegistration jdbcDriverRegistration)
		throws JdbcDriverRuntimeException
	{
		// These checks run only when assertions are enabled; without them a null registration
		// fails with NullPointerException when its class loader is read.
		assert jdbcDriverRegistration != null : "registration should not be null";
		assert jdbcDriverRegistration.getJdbcDriverClassName() != null
			: "jdbcDriverClassName should not be null";

		try
		{
			Class<?> driverClass = null;
			ClassLoader clsLoader = jdbcDriverRegistration.getClassLoader();
			if (clsLoader != null)
			{
				driverClass =
					clsLoader.loadClass(jdbcDriverRegistration.getJdbcDriverClassName());
			}
			else
			{
				// Class.forName resolves through this factory's own class loader, so the driver
				// class must be visible to it.
				driverClass = Class.forName(jdbcDriverRegistration.getJdbcDriverClassName());
			}
			// A class that does not implement Driver fails the cast with ClassCastException, which
			// the catch below does not wrap.
			return (Driver) driverClass.newInstance();
		}
		//
		// Reflection failures while loading or instantiating the driver are wrapped.
		//
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			throw new JdbcDriverRuntimeException(e);
		}
	}

}
