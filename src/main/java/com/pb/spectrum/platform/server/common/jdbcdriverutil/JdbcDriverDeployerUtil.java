/*
 * Turns a deployed driver location into a DriverInfo: getDriverInfo resolves the URL to a file,
 * gathers the jars and the metadata file, takes the id and name from that metadata or else from
 * the location's name, and makes one DeployedDataSourceDriver per driver class found in the jars.
 * accepts lets a caller test a URL's extension first. generateDriverPropertyFile writes the
 * metadata file that getDriverInfo later reads back through getDriverProperties. The class holds
 * no state and all its methods are static.
 */
package com.pb.spectrum.platform.server.common.jdbcdriverutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads deployable JDBC drivers. A driver is deployed as a folder named "&lt;id&gt;.jdbc" holding the driver's
 * jars and, optionally, a metadata properties file (DriverName, ID, ConnectionTemplate), or as a single jar named
 * "&lt;id&gt;.jdbc". The driver classes are the ones the jars declare in META-INF/services/java.sql.Driver.
 */
public final class JdbcDriverDeployerUtil
{
	private static final Logger logger = LoggerFactory.getLogger(JdbcDriverDeployerUtil.class);

	private static final String DRIVER_NAME = "DriverName";
	private static final String DRIVER_ID = "ID";
	private static final String CONNECTION_TEMPLATE = "ConnectionTemplate";

	private static final String DRIVER_SERVICE = "META-INF/services/java.sql.Driver";
	/**
	 * Either of these two names marks the metadata file; the match is case-sensitive.
	 */
	private static final List<String> METADATA_FILE_NAMES = Arrays.asList("driver-metdata.properties",
			"driver-metadata.properties");

	private JdbcDriverDeployerUtil()
	{
	}

	/**
	 * @return whether the URL names a file or folder with the given extension
	 */
	public static boolean accepts(URL url, String extension)
	{
		// A null URL or extension never matches.
		if (url == null || extension == null)
		{
			return false;
		}
		String path = url.getPath();
		// Trailing slashes are stripped so a folder URL such as file:/drivers/db.jdbc/ still
		// matches extension jdbc; the comparison ignores case, so DB.JDBC matches too.
		while (path.endsWith("/"))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path.toLowerCase().endsWith("." + extension.toLowerCase());
	}

	public static DriverInfo getDriverInfo(URL url) throws JdbcDriverException
	{
		File location = toFile(url);
		// Fails at once when nothing exists at the location, before anything is listed or opened.
		if (!location.exists())
		{
			throw new JdbcDriverException("JDBC driver location does not exist: " + location);
		}
		List<File> jars = new ArrayList<>();
		URL metadataUrl = null;
		if (location.isDirectory())
		{
			File[] files = location.listFiles();
			if (files != null)
			{
				// Sorting gives a stable order, so driverUrls and the order of driver classes do
				// not depend on how the file system lists the folder.
				Arrays.sort(files);
				for (File file : files)
				{
					// Only regular files directly in the folder count, and subfolders are not
					// searched. The .jar test ignores case; the metadata names must match exactly,
					// and if both are present the first in sorted order is used.
					if (file.isFile() && file.getName().toLowerCase().endsWith(".jar"))
					{
						jars.add(file);
					}
					else if (file.isFile() && METADATA_FILE_NAMES.contains(file.getName()) && metadataUrl == null)
					{
						metadataUrl = toUrl(file);
					}
				}
			}
		}
		else
		{
			// A location that is not a folder is treated as a single jar.
			jars.add(location);
		}

		String baseName = location.getName();
		// The extension is cut at the last dot, so db.jdbc gives db; a name with no dot, or whose
		// only dot comes first, is kept whole.
		int dot = baseName.lastIndexOf('.');
		if (dot > 0)
		{
			baseName = baseName.substring(0, dot);
		}
		String id = baseName;
		String name = baseName;
		String template = null;
		if (metadataUrl != null)
		{
			Properties props = getDriverProperties(toFile(metadataUrl).getAbsolutePath());
			if (props != null)
			{
				// Metadata values replace the name-derived defaults; a missing ID or DriverName
				// keeps the base name, while ConnectionTemplate stays null. An unreadable file
				// keeps all the defaults.
				id = props.getProperty(DRIVER_ID, id);
				name = props.getProperty(DRIVER_NAME, name);
				template = props.getProperty(CONNECTION_TEMPLATE);
			}
		}

		List<String> driverUrls = new ArrayList<>();
		// The linked set drops a class listed in more than one jar and keeps the order in which
		// classes were first seen.
		Set<String> driverClasses = new LinkedHashSet<>();
		for (File jar : jars)
		{
			driverUrls.add(jar.toURI().toString());
			driverClasses.addAll(readDriverClasses(jar));
		}
		// A location with no declared driver class is rejected rather than giving an empty
		// DriverInfo.
		if (driverClasses.isEmpty())
		{
			throw new JdbcDriverException("No JDBC driver declared in " + DRIVER_SERVICE + " of " + location);
		}

		List<DeployedDataSourceDriver> drivers = new ArrayList<>();
		for (String driverClass : driverClasses)
		{
			// With one class, or with a metadata file, every driver gets the plain name; otherwise
			// the class is appended to tell them apart, e.g. base name db with classes a.A and b.B
			// gives "db (a.A)" and "db (b.B)". All drivers share the id, template and full jar
			// list.
			String driverName = driverClasses.size() == 1 || metadataUrl != null ? name : name + " (" + driverClass + ")";
			drivers.add(new DeployedDataSourceDriver(id, driverName, driverClass, template, driverUrls));
		}
		return new DriverInfo(url, drivers, metadataUrl);
	}

	/**
	 * @return the properties of the file, or null when it cannot be read
	 */
	public static Properties getDriverProperties(String path)
	{
		File file = new File(path);
		// A missing path or a folder gives null instead of an exception; a read failure is logged
		// and also gives null.
		if (!file.isFile())
		{
			return null;
		}
		try (InputStream in = new FileInputStream(file))
		{
			Properties props = new Properties();
			props.load(in);
			return props;
		}
		catch (IOException e)
		{
			logger.warn("Unable to read JDBC driver properties " + path, e);
			return null;
		}
	}

	public static void generateDriverPropertyFile(String name, String id, String connectionTemplate, String path)
			throws IOException
	{
		Properties props = new Properties();
		// Null arguments are left out of the file, so getDriverInfo falls back to its own defaults
		// for them.
		if (name != null)
		{
			props.setProperty(DRIVER_NAME, name);
		}
		if (id != null)
		{
			props.setProperty(DRIVER_ID, id);
		}
		if (connectionTemplate != null)
		{
			props.setProperty(CONNECTION_TEMPLATE, connectionTemplate);
		}
		File file = new File(path);
		// Missing parent folders are created first; an existing file at the path is overwritten.
		if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs())
		{
			throw new IOException("Unable to create folder " + file.getParentFile());
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			props.store(out, "JDBC driver metadata");
		}
	}

	private static Set<String> readDriverClasses(File jar) throws JdbcDriverException
	{
		Set<String> classes = new LinkedHashSet<>();
		try (JarFile jarFile = new JarFile(jar))
		{
			JarEntry entry = jarFile.getJarEntry(DRIVER_SERVICE);
			if (entry == null)
			{
				// A jar without the service file adds no classes rather than failing.
				return classes;
			}
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Follows the service file format: text after # is a comment and blank lines
					// are skipped, so "  a.b.Driver # note" gives a.b.Driver.
					int comment = line.indexOf('#');
					if (comment >= 0)
					{
						line = line.substring(0, comment);
					}
					line = line.trim();
					if (!line.isEmpty())
					{
						classes.add(line);
					}
				}
			}
		}
		catch (IOException e)
		{
			// An unreadable or corrupt jar fails the whole lookup.
			throw new JdbcDriverException(e);
		}
		return classes;
	}

	private static File toFile(URL url) throws JdbcDriverException
	{
		try
		{
			// Going through the URI decodes escaped characters such as %20; a file URL that is not
			// a valid URI falls back to its raw path, and any other protocol is rejected.
			return new File(url.toURI());
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			if ("file".equals(url.getProtocol()))
			{
				return new File(url.getPath());
			}
			throw new JdbcDriverException("Not a file URL: " + url);
		}
	}

	private static URL toUrl(File file) throws JdbcDriverException
	{
		try
		{
			// The checked MalformedURLException from toURL is caught as an IOException and
			// rethrown as JdbcDriverException.
			return file.toURI().toURL();
		}
		catch (IOException e)
		{
			throw new JdbcDriverException(e);
		}
	}
}
