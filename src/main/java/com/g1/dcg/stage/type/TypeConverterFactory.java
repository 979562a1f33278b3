/*
 * Checks whether one class can be converted to another, and builds a TypeConverter for a class
 * pair with a failure action, locale, default value and options.
 */
package com.g1.dcg.stage.type;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public interface TypeConverterFactory
{
	boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException;

	TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action, Locale locale,
			String defaultValue, Map<String, Serializable> options) throws TypeConverterException;
}
