/*
 * Splits a URL's query on '&' into an ordered map of UTF-8 decoded names and values, skipping
 * empty pairs.
 */
package com.g1.cdq.util.net;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class URLUtil
{
	private URLUtil()
	{
	}

	/**
	 * @return the decoded query parameters of the URL (a parameter without a value maps to ""), in order
	 */
	public static Map<String, String> getQueryParams(URL url)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = url != null ? url.getQuery() : null;
		if (query == null || query.isEmpty())
		{
			return params;
		}
		for (String param : query.split("&"))
		{
			if (param.isEmpty())
			{
				continue;
			}
			// Only the first '=' splits: 'a=b=c' gives name 'a' and value 'b=c', and 'flag' alone
			// gives value ''.
			int eq = param.indexOf('=');
			String name = eq >= 0 ? param.substring(0, eq) : param;
			String value = eq >= 0 ? param.substring(eq + 1) : "";
			// A repeated name keeps its last value but the position of its first occurrence.
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}
}
