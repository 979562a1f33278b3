/*
 * Static helpers that move JDBC driver and connection settings between configuration and runtime
 * forms, and split a connection's options into URL values and driver properties. convert builds a
 * JdbcDriverRegistration whose class loader covers the driver URLs. That loader's parent is the
 * loader that convertToConfig stored under the same driver name, if there is one, so calling
 * convertToConfig first changes what a later convert yields. buildPropertyMetadata lists the
 * options a connection of a driver can set.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.common.jdbcdriverutil.DeployedDataSourceDriver;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between the configured JDBC drivers and connections and their runtime forms.
 * <p>
 * A connection string template names its variables as <code>${name}</code>; a connection's options give
 * their values. The other options are handed to the driver as connection properties, a driver parameter's
 * option (by parameter name) under the parameter's token.
 */
public final class JdbcConverterUtils
{
	/**
	 * Group 1 is the text between the braces, e.g. "${host}" gives "host"; "${}" does not match.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
	/**
	 * Type name given to each PropertyMetadata built by buildPropertyMetadata.
	 */
	private static final String PROPERTY_TYPE = "java.lang.String";

	// class loaders of drivers deployed from a module, by driver name, kept across convertToConfig/convert
	private static final Map<String, ClassLoader> moduleClassLoaders = new ConcurrentHashMap<>();

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private JdbcConverterUtils()
	{
	}

	public static String buildUrl(String connectionStringTemplate, Map<String, String> options)
	{
		if (connectionStringTemplate == null)
		{
			return null;
		}
		Matcher matcher = VARIABLE.matcher(connectionStringTemplate);
		StringBuffer url = new StringBuffer();
		while (matcher.find())
		{
			String value = options != null ? options.get(matcher.group(1)) : null;
			// quoteReplacement stops '$' or '\' in a value from being read as a group reference.
			matcher.appendReplacement(url, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(url);
		return url.toString();
	}

	public static Properties buildConnectionProperties(String connectionStringTemplate, Map<String, String> options)
	{
		// Template variables are left out, since their values go into the URL; e.g. template
		// "${host}" with options host=db and ssl=true gives only ssl=true.
		Set<String> variables = getVariables(connectionStringTemplate);
		Properties properties = new Properties();
		if (options != null)
		{
			for (Map.Entry<String, String> option : options.entrySet())
			{
				// Null keys and values are skipped, since Properties does not accept nulls.
				if (option.getKey() != null && option.getValue() != null && !variables.contains(option.getKey()))
				{
					properties.setProperty(option.getKey(), option.getValue());
				}
			}
		}
		return properties;
	}

	public static Map<String, String> convertRuntimeOptions(List<JdbcDriverParameter> parameters,
			Map<String, String> options)
	{
		// Works on a copy that keeps insertion order, so the caller's map is left as it was.
		Map<String, String> converted = options != null ? new LinkedHashMap<>(options) : new LinkedHashMap<>();
		if (parameters != null)
		{
			for (JdbcDriverParameter parameter : parameters)
			{
				// A parameter with no token, or whose token is its own name, leaves its option
				// under that name.
				if (parameter.getToken() == null || parameter.getToken().equals(parameter.getName()))
				{
					continue;
				}
				// E.g. parameter name "User" with token "user" moves User=sa to user=sa, and an
				// absent option adds nothing. Parameters apply in list order, so a later parameter
				// named like an earlier token moves that value again.
				String value = converted.remove(parameter.getName());
				if (value != null)
				{
					converted.put(parameter.getToken(), value);
				}
			}
		}
		return converted;
	}

	public static JdbcDataSourceConnection convertToRuntime(DataSourceConnection connection)
	{
		if (connection == null)
		{
			return null;
		}
		// Only the name, driver name and options carry over.
		return new JdbcDataSourceConnection(connection.getName(), connection.getDriverName(), connection.getOptions());
	}

	public static JdbcDriverRegistration convert(DataSourceDriver driver) throws MalformedURLException
	{
		List<URL> urls = new ArrayList<>();
		if (driver.getDriverURLs() != null)
		{
			for (DataSourceDriverURL driverURL : driver.getDriverURLs())
			{
				// Each URL string must parse, or MalformedURLException ends the whole conversion.
				urls.add(new URL(driverURL.getURL()));
			}
		}
		List<JdbcDriverParameter> parameters = new ArrayList<>();
		if (driver.getParameters() != null)
		{
			for (DataSourceDriver.Parameter parameter : driver.getParameters())
			{
				parameters.add(new JdbcDriverParameter(parameter.getName(), parameter.getToken()));
			}
		}
		// A loader stored by convertToConfig under this driver name becomes the parent. Otherwise
		// the parent is the context class loader, or this class's loader when there is none. With
		// no URLs the parent itself is returned.
		ClassLoader parent = driver.getName() != null ? moduleClassLoaders.get(driver.getName()) : null;
		ClassLoader classLoader = parent != null ? createClassLoader(urls, parent) : createClassLoader(urls);
		return new JdbcDriverRegistration(driver.getId(), driver.getName(), driver.getDescription(),
				driver.getJdbcDriverClassName(), driver.getConnectionStringTemplate(), driver.isAutoDeployed(),
				driver.isSupportsStoredProcedures(), parameters, driver.getStoredProcedureClassName(),
				driver.getDriverURLs(), classLoader);
	}

	/**
	 * The properties a connection of the driver has: the variables of its connection string template,
	 * then its parameters.
	 */
	public static List<PropertyMetadata> buildPropertyMetadata(DataSourceDriver driver)
	{
		List<PropertyMetadata> properties = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		for (String variable : getVariables(driver.getConnectionStringTemplate()))
		{
			// add returns false for a repeat, so each name appears once, in first-seen order, and
			// a parameter named like a template variable is left out.
			if (names.add(variable))
			{
				// For template variables the name also fills the token argument.
				properties.add(new PropertyMetadata(variable, PROPERTY_TYPE, null, variable));
			}
		}
		if (driver.getParameters() != null)
		{
			for (DataSourceDriver.Parameter parameter : driver.getParameters())
			{
				if (names.add(parameter.getName()))
				{
					// A parameter keeps its own token here, which may be null.
					properties.add(new PropertyMetadata(parameter.getName(), PROPERTY_TYPE, null, parameter.getToken()));
				}
			}
		}
		return properties;
	}

	public static ClassLoader createClassLoader(List<URL> urls)
	{
		// Falls back to this class's own loader on threads whose context class loader is null.
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		return createClassLoader(urls, parent != null ? parent : JdbcConverterUtils.class.getClassLoader());
	}

	private static ClassLoader createClassLoader(List<URL> urls, ClassLoader parent)
	{
		if (urls == null || urls.isEmpty())
		{
			return parent;
		}
		// A new URLClassLoader on each call, so two calls with the same URLs give two loaders.
		return new URLClassLoader(urls.toArray(new URL[0]), parent);
	}

	public static DataSourceDriver convertToConfig(JdbcDriverRegistration registration)
	{
		// Stores the registration's loader by driver name so a later convert of that driver nests
		// its loader under it; a newer registration with the same name replaces the entry.
		if (registration.getClassLoader() != null && registration.getName() != null)
		{
			moduleClassLoaders.put(registration.getName(), registration.getClassLoader());
		}
		DataSourceDriver driver = new DataSourceDriver();
		driver.setId(registration.getId());
		driver.setName(registration.getName());
		driver.setDescription(registration.getDescription());
		driver.setJdbcDriverClassName(registration.getJdbcDriverClassName());
		driver.setConnectionStringTemplate(registration.getConnectionStringTemplate());
		driver.setAutoDeployed(registration.isAutoDeployed());
		driver.setSupportsStoredProcedures(registration.isSupportsStoredProcedures());
		driver.setStoredProcedureClassName(registration.getStoredProcedureClassName());
		List<DataSourceDriver.Parameter> parameters = new ArrayList<>();
		for (JdbcDriverParameter parameter : registration.getParameters())
		{
			parameters.add(new DataSourceDriver.Parameter(parameter.getName(), parameter.getToken()));
		}
		driver.setParameters(parameters);
		// A new list, so later changes to it do not reach the registration's list.
		driver.setDriverURLs(new ArrayList<>(registration.getDriverURLs()));
		return driver;
	}

	public static DataSourceDriver convertToConfig(DeployedDataSourceDriver deployedDriver)
	{
		DataSourceDriver driver = new DataSourceDriver();
		driver.setId(deployedDriver.getId());
		driver.setName(deployedDriver.getName());
		driver.setJdbcDriverClassName(deployedDriver.getJdbcDriverClassName());
		driver.setConnectionStringTemplate(deployedDriver.getConnectionStringTemplate());
		// Deployed drivers are always marked auto-deployed; description, parameters and stored
		// procedure settings stay unset.
		driver.setAutoDeployed(true);
		List<DataSourceDriverURL> urls = new ArrayList<>();
		for (String url : deployedDriver.getDriverUrls())
		{
			// Each plain URL string is wrapped as a DataSourceDriverURL, in the same order.
			urls.add(new DataSourceDriverURL(url));
		}
		driver.setDriverURLs(urls);
		return driver;
	}

	/**
	 * Distinct variable names in first-seen order, empty for a null template; e.g.
	 * "${a}/${b}/${a}" gives [a, b].
	 */
	private static Set<String> getVariables(String connectionStringTemplate)
	{
		Set<String> variables = new LinkedHashSet<>();
		if (connectionStringTemplate != null)
		{
			Matcher matcher = VARIABLE.matcher(connectionStringTemplate);
			while (matcher.find())
			{
				variables.add(matcher.group(1));
			}
		}
		return variables;
	}
}
