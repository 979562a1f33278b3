package com.pb.spectrum.platform.server.common.locale;

import java.util.Locale;

public final class LocaleUtil
{
	private LocaleUtil()
	{
	}

	/**
	 * Parses a locale written as a language tag ("en-US") or in Java form ("en_US", "en_US_variant"). An empty
	 * or missing value gives the default locale.
	 */
	public static Locale parse(String value)
	{
		if (value == null || value.trim().isEmpty())
		{
			return Locale.getDefault();
		}
		String text = value.trim();
		if (text.indexOf('_') < 0)
		{
			Locale locale = Locale.forLanguageTag(text);
			if (!locale.getLanguage().isEmpty() || !locale.getCountry().isEmpty())
			{
				return locale;
			}
		}
		String[] parts = text.split("_", 3);
		switch (parts.length)
		{
			case 1:
				return new Locale(parts[0]);
			case 2:
				return new Locale(parts[0], parts[1]);
			default:
				return new Locale(parts[0], parts[1], parts[2]);
		}
	}
}
