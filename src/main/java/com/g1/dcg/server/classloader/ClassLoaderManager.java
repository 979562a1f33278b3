package com.g1.dcg.server.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the class loaders of the deployed modules. {@link #getClassLoader()} sees the server's classes and then those
 * of every registered module, so that data of deployed types can be read back anywhere.
 */
public class ClassLoaderManager
{
	private final Map<String, ClassLoader> moduleClassLoaders = new LinkedHashMap<String, ClassLoader>();
	private final ModulesClassLoader classLoader = new ModulesClassLoader(ClassLoaderManager.class.getClassLoader());

	public ClassLoader getClassLoader()
	{
		return classLoader;
	}

	/**
	 * Registers the class loader of a module, replacing one registered under the same name.
	 */
	public void register(String name, ClassLoader loader)
	{
		synchronized (moduleClassLoaders)
		{
			moduleClassLoaders.put(name, loader);
		}
	}

	public void removeClassLoader(String name)
	{
		synchronized (moduleClassLoaders)
		{
			moduleClassLoaders.remove(name);
		}
	}

	private List<ClassLoader> snapshot()
	{
		synchronized (moduleClassLoaders)
		{
			return new ArrayList<ClassLoader>(moduleClassLoaders.values());
		}
	}

	private class ModulesClassLoader extends ClassLoader
	{
		ModulesClassLoader(ClassLoader parent)
		{
			super(parent);
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException
		{
			for (ClassLoader loader : snapshot())
			{
				try
				{
					return Class.forName(name, false, loader);
				}
				catch (ClassNotFoundException | LinkageError e)
				{
					// not in this module
				}
			}
			throw new ClassNotFoundException(name);
		}

		@Override
		protected URL findResource(String name)
		{
			for (ClassLoader loader : snapshot())
			{
				URL url = loader.getResource(name);
				if (url != null)
				{
					return url;
				}
			}
			return null;
		}

		@Override
		protected Enumeration<URL> findResources(String name) throws IOException
		{
			Set<URL> urls = new LinkedHashSet<URL>();
			for (ClassLoader loader : snapshot())
			{
				urls.addAll(Collections.list(loader.getResources(name)));
			}
			return Collections.enumeration(urls);
		}
	}
}
