package com.g1.cdq.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces ${name} references with the values of a map of variables; unknown references are left as they are.
 */
public final class VariableSubstitution
{
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private VariableSubstitution()
	{
	}

	public static String substitute(String value, Map<?, ?> variables)
	{
		if (value == null || variables == null || value.indexOf("${") < 0)
		{
			return value;
		}
		Matcher matcher = VARIABLE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (matcher.find())
		{
			Object replacement = variables.get(matcher.group(1));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement.toString() : matcher.group()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Substitutes the variables in every string value of the map, in place.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> void substituteMapValues(Map<K, V> map, Map<?, ?> variables)
	{
		if (map == null)
		{
			return;
		}
		for (Map.Entry<K, V> entry : map.entrySet())
		{
			if (entry.getValue() instanceof String)
			{
				entry.setValue((V) substitute((String) entry.getValue(), variables));
			}
		}
	}
}
