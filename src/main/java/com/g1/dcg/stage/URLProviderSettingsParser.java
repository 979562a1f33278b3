/*
 * All the work happens in the constructor. It passes the settings object to collect, then reads
 * every no-argument bean getter of its class and passes each returned value to collect as well.
 * collect recurses into iterables, map values and object arrays, keeping only providers whose URL
 * is non-null at that moment. One identity set is shared across the whole run. If reading a
 * property fails, or the class cannot be inspected, the failure is logged at debug level and
 * skipped, so the list may be partial.
 */
package com.g1.dcg.stage;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the URL providers of a stage's settings that hold a URL: the settings themselves when they are a
 * provider, and the providers held by their bean properties (single values, arrays, collections or maps).
 */
public class URLProviderSettingsParser
{
	private static final Logger logger = LoggerFactory.getLogger(URLProviderSettingsParser.class);

	/**
	 * Filled only by the constructor; getURLProviders hands out this live list, in the order
	 * providers were found.
	 */
	private final List<URLProvider> providers = new ArrayList<URLProvider>();

	public URLProviderSettingsParser(Settings settings)
	{
		// A null settings object leaves the list empty.
		if (settings == null)
		{
			return;
		}
		// Identity rather than equals: two distinct providers that compare equal are both kept,
		// while one instance reached through two properties is kept once.
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		collect(settings, seen);
		try
		{
			// Stopping at Object leaves out getClass, so only properties declared below Object are
			// read.
			BeanInfo beanInfo = Introspector.getBeanInfo(settings.getClass(), Object.class);
			for (PropertyDescriptor property : beanInfo.getPropertyDescriptors())
			{
				Method getter = property.getReadMethod();
				if (getter == null || getter.getParameterCount() != 0)
				{
					continue;
				}
				try
				{
					// Only one level is read: a returned object that is neither a provider nor a
					// container is not inspected further.
					collect(getter.invoke(settings), seen);
				}
				catch (Exception e)
				{
					logger.debug("Unable to read settings property {}", property.getName(), e);
				}
			}
		}
		catch (IntrospectionException e)
		{
			logger.debug("Unable to inspect settings {}", settings.getClass().getName(), e);
		}
	}

	public List<URLProvider> getURLProviders()
	{
		return providers;
	}

	private void collect(Object value, Set<Object> seen)
	{
		if (value instanceof URLProvider)
		{
			// The URL is checked once, here, so a provider whose URL is set later is not picked
			// up.
			if (((URLProvider) value).getUrl() != null && seen.add(value))
			{
				providers.add((URLProvider) value);
			}
		}
		else if (value instanceof Iterable)
		{
			for (Object item : (Iterable<?>) value)
			{
				collect(item, seen);
			}
		}
		else if (value instanceof Map)
		{
			// A map is searched through its values only; keys are ignored.
			collect(((Map<?, ?>) value).values(), seen);
		}
		else if (value instanceof Object[])
		{
			// Only object arrays are walked; primitive arrays match no branch and are ignored.
			for (Object item : (Object[]) value)
			{
				collect(item, seen);
			}
		}
	}
}
