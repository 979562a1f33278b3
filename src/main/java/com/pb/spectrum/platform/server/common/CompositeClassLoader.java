package com.pb.spectrum.platform.server.common;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads a class or resource from the first of its class loaders that has it: the primary one, then the others
 * in order.
 */
public class CompositeClassLoader extends ClassLoader
{
	/**
	 * Must run in the subclass's static initializer; it lets different class names load in
	 * parallel instead of behind one lock on the loader.
	 */
	static
	{
		registerAsParallelCapable();
	}

	/**
	 * Primary first, then the others in order, with no nulls or duplicates; fixed after
	 * construction.
	 */
	private final List<ClassLoader> delegates = new ArrayList<>();

	public CompositeClassLoader(ClassLoader primary, List<ClassLoader> others)
	{
		// A null parent means the bootstrap loader is asked first, and only then this loader's
		// findClass and findResource, so JDK classes never come from a delegate.
		super(null);
		if (primary != null)
		{
			delegates.add(primary);
		}
		if (others != null)
		{
			for (ClassLoader other : others)
			{
				// contains uses equals, so a loader given twice, or the same as the primary, is
				// kept once at its first position.
				if (other != null && !delegates.contains(other))
				{
					delegates.add(other);
				}
			}
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		for (ClassLoader delegate : delegates)
		{
			try
			{
				// The returned class is defined by the delegate, not by this loader.
				return delegate.loadClass(name);
			}
			catch (ClassNotFoundException | NoClassDefFoundError e)
			{
				// try the next one
			}
		}
		// Thrown only when no delegate has the class.
		throw new ClassNotFoundException(name);
	}

	@Override
	protected URL findResource(String name)
	{
		for (ClassLoader delegate : delegates)
		{
			// The first delegate with the resource wins, like findClass.
			URL url = delegate.getResource(name);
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
		// Unlike findResource, this gathers every delegate's matches in delegate order, and the
		// LinkedHashSet drops a URL that two delegates both return.
		Set<URL> urls = new LinkedHashSet<>();
		for (ClassLoader delegate : delegates)
		{
			urls.addAll(Collections.list(delegate.getResources(name)));
		}
		return Collections.enumeration(urls);
	}
}
