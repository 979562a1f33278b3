package com.pb.spectrum.platform.server.config.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GlobalSystemOptions
{
	private final Map<String, Serializable> systemOptions = new HashMap<>();

	public Map<String, Serializable> getSystemOptions()
	{
		synchronized (systemOptions)
		{
			return new HashMap<>(systemOptions);
		}
	}

	public void setSystemOptions(Map<String, Serializable> options)
	{
		synchronized (systemOptions)
		{
			systemOptions.clear();
			systemOptions.putAll(options);
		}
	}
}
