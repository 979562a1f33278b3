package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.DataSourceEntryFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.PoolingCloseableDataSource;

import java.sql.Driver;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Manager implementation for accessing JDBC driver runtime information within the Spectrum Server
 * framework.
 * 
 */
public class JdbcDriverRuntimeManagerImpl
	implements JdbcDriverRuntimeManager
{

	/**
	 * Map of driver name to registered driver instance.
	 */
	private Map<String, Driver> drivers = new ConcurrentHashMap<String, Driver>();

	/**
	 * Driver name with registration information.
	 */
	private Map<String, JdbcDriverRegistration> driverRegistrations = new ConcurrentHashMap<String, JdbcDriverRegistration>();

	/**
	 * JDBC factory used to create driver instance based on the registration information.
	 */
	private JdbcDriverFactory jdbcDriverFactory;

	/**
	 * Cache of JDBC data sources managed by the Spectrum Server data source framework.
	 */
	private Ehcache dataSourceCache;

	public void setJdbcDriverFactory(JdbcDriverFactory jdbcDriverFactory)
	{
		this.jdbcDriverFactory = jdbcDriverFactory;
	}

	public void setDataSourceCache(Ehcache dataSourceCache)
	{
		this.dataSourceCache = dataSourceCache;
	}

	@Override
	public Driver getDriver(String driverName)
		throws JdbcDriverRuntimeException
	{
		assert driverName != null : "name should not be null";
		Driver driver = this.drivers.get(driverName);
		if (driver != null)
		{
			return driver;
		}
		else
		{
			JdbcDriverRegistration jdbcDriverRegistration =
				this.driverRegistrations.get(driverName);

			if (jdbcDriverRegistration == null)
			{
				throw new JdbcDriverRuntimeException(
					"Unable to find driver with name: " + driverName);
			}

			driver = this.jdbcDriverFactory.create(jdbcDriverRegistration);
			this.drivers.put(driverName, driver);
			return driver;
		}
	}

	@Override
	public JdbcDriverRegistration getDriverRegistration(String driverName)
	{
		return this.driverRegistrations.get(driverName);
	}

	@Override
	public void registerDriver(JdbcDriverRegistration jdbcDriverRegistration)
	{
		assert jdbcDriverRegistration != null : "registration should not be null";
		this.driverRegistrations.put(jdbcDriverRegistration.getName(), jdbcDriverRegistration);
	}

	@Override
	public void unregisterDriver(String driverName)
	{
		assert driverName != null : "name should not be null";
		this.driverRegistrations.remove(driverName);
		this.drivers.remove(driverName);

		//
		// Get the cache entries based on the driver name and delete them
		//
		if (this.dataSourceCache != null)
		{
			List<?> keyList = this.dataSourceCache.getKeys();
			final String filterName = driverName;
			keyList.stream()
				.filter(key -> ((DataSourceEntryFactory.DataSourceCacheEntryKey) key).dataSourceConnection
					.getDriverName().equals(filterName))
				.forEach(keyEntry -> closePool(this.dataSourceCache.get((Object) keyEntry)));
		}
	}

	/**
	 * Removes a driver's pool from the cache and closes its connections.
	 */
	private void closePool(Element element)
	{
		this.dataSourceCache.removeElement(element);
		try
		{
			((PoolingCloseableDataSource) element.getObjectValue()).forceEviction();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unable to close the pool of " + element.getObjectKey(), e);
		}
	}

	@Override
	public boolean isExisting(String driverName)
	{
		return this.driverRegistrations.get(driverName) != null;
	}

}
