package com.pb.spectrum.common.spring;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Replaces ${name} references (with an optional ${name:default}) in property values.
 */
public final class PropertyParser
{
	private PropertyParser()
	{
	}

	/**
	 * Resolves the references in the value from the properties; references that cannot be resolved are left as they are.
	 */
	public static String parseValue(String value, Properties properties)
	{
		if (value == null)
		{
			return null;
		}
		return helper(true).replacePlaceholders(value, properties);
	}

	/**
	 * Resolves, in place, the references in the values of props from props itself and then from baseProps.
	 *
	 * @param ignoreUnresolvable leave unresolved references as they are; otherwise an IllegalArgumentException is thrown
	 */
	public static void parse(Properties props, Properties baseProps, boolean ignoreUnresolvable)
	{
		PropertyPlaceholderHelper helper = helper(ignoreUnresolvable);
		PropertyPlaceholderHelper.PlaceholderResolver resolver = name -> {
			String resolved = props.getProperty(name);
			return resolved != null ? resolved : baseProps == null ? null : baseProps.getProperty(name);
		};
		Properties resolvedProps = new Properties();
		for (String name : props.stringPropertyNames())
		{
			resolvedProps.setProperty(name, helper.replacePlaceholders(props.getProperty(name), resolver));
		}
		props.putAll(resolvedProps);
	}

	private static PropertyPlaceholderHelper helper(boolean ignoreUnresolvable)
	{
		return new PropertyPlaceholderHelper("${", "}", ":", ignoreUnresolvable);
	}
}
