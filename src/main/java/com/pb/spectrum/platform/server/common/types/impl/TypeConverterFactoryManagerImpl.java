/*
 * Holds converter factories in registration order and answers canConvert and create by delegating
 * to the first factory that accepts the pair, searching newest first. A later factory therefore
 * overrides an earlier one for the pairs they share. With A then B both converting String to Date,
 * B is used, and after B is unregistered, A serves again.
 */
package com.pb.spectrum.platform.server.common.types.impl;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Picks, for a (from, to) pair of classes, the most recently registered factory that can convert between them.
 */
public class TypeConverterFactoryManagerImpl implements TypeConverterFactoryManager
{
	/**
	 * Copy-on-write, so factories can be registered or unregistered while lookups iterate.
	 */
	private final List<TypeConverterFactory> factories = new CopyOnWriteArrayList<>();

	@Override
	public void register(TypeConverterFactory typeConverterFactory)
	{
		// Null is ignored, and so is the manager itself, whose canConvert calls find and would
		// recurse without end.
		if (typeConverterFactory != null && typeConverterFactory != this)
		{
			factories.add(typeConverterFactory);
		}
	}

	@Override
	public void unregister(TypeConverterFactory typeConverterFactory)
	{
		factories.remove(typeConverterFactory);
	}

	@Override
	public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException
	{
		return find(fromClass, toClass) != null;
	}

	@Override
	public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException
	{
		// Passes nulls so that the chosen factory applies its own defaults for action, locale,
		// default value and options.
		return create(fromTypeClass, toTypeClass, null, null, null, null);
	}

	@Override
	public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
			Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException
	{
		TypeConverterFactory factory = find(fromTypeClass, toTypeClass);
		if (factory == null)
		{
			throw new TypeConverterException("Unable to find type converter from type [" + fromTypeClass + "] to ["
					+ toTypeClass + "]");
		}
		return factory.create(fromTypeClass, toTypeClass, action, locale, defaultValue, options);
	}

	private TypeConverterFactory find(Class<?> fromClass, Class<?> toClass) throws TypeConverterException
	{
		// A reversed copy puts the newest factory first without changing the shared list.
		List<TypeConverterFactory> candidates = new ArrayList<>(factories);
		Collections.reverse(candidates);
		for (TypeConverterFactory factory : candidates)
		{
			if (factory.canConvert(fromClass, toClass))
			{
				return factory;
			}
		}
		return null;
	}
}
