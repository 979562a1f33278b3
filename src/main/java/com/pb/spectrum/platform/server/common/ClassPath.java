package com.pb.spectrum.platform.server.common;

import java.io.File;
import java.io.Serializable;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class path of a child JVM: the jars or folders that hold given classes, and whole folders.
 * {@link #toString()} gives the "-cp" argument.
 */
public class ClassPath implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(ClassPath.class);

	private final Set<String> entries = new LinkedHashSet<>();

	/**
	 * Adds the jar or folder the class was loaded from. Classes of the JDK need no entry.
	 */
	public void add(Class<?> cls)
	{
		CodeSource codeSource = cls.getProtectionDomain() != null ? cls.getProtectionDomain().getCodeSource() : null;
		if (codeSource != null && codeSource.getLocation() != null)
		{
			addLocation(codeSource.getLocation());
		}
		else
		{
			addResourceOf(cls.getName(), cls.getClassLoader());
		}
	}

	/**
	 * Adds the jar or folder that holds the named class, if the class can be found.
	 */
	public void add(String className)
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
		{
			cl = ClassPath.class.getClassLoader();
		}
		addResourceOf(className, cl);
	}

	public void addDirectory(File directory)
	{
		entries.add(directory.getAbsolutePath());
	}

	public void addDirectoryWildcard(File directory)
	{
		entries.add(directory.getAbsolutePath() + File.separator + "*");
	}

	private void addResourceOf(String className, ClassLoader cl)
	{
		if (cl == null)
		{
			return;
		}
		String resource = className.replace('.', '/') + ".class";
		URL url = cl.getResource(resource);
		if (url == null)
		{
			logger.debug("Class {} not found; not added to the class path", className);
			return;
		}
		try
		{
			if ("jar".equals(url.getProtocol()))
			{
				addLocation(((JarURLConnection) url.openConnection()).getJarFileURL());
			}
			else if ("file".equals(url.getProtocol()))
			{
				String path = new File(url.toURI()).getAbsolutePath();
				String suffix = resource.replace('/', File.separatorChar);
				if (path.endsWith(suffix))
				{
					entries.add(path.substring(0, path.length() - suffix.length()));
				}
			}
		}
		catch (Exception e)
		{
			logger.warn("Unable to locate the class path entry of " + className, e);
		}
	}

	private void addLocation(URL location)
	{
		if (!"file".equals(location.getProtocol()))
		{
			return;
		}
		try
		{
			entries.add(new File(location.toURI()).getAbsolutePath());
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			entries.add(new File(location.getPath()).getAbsolutePath());
		}
	}

	@Override
	public String toString()
	{
		return String.join(File.pathSeparator, entries);
	}
}
