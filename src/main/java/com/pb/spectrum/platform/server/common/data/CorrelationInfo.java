package com.pb.spectrum.platform.server.common.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where a row has been seen: its index on each channel it passed (channel id to 1-based row number).
 */
public class CorrelationInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Integer> correlations = new LinkedHashMap<>();

	public CorrelationInfo()
	{
	}

	CorrelationInfo(CorrelationInfo other)
	{
		if (other != null)
		{
			correlations.putAll(other.correlations);
		}
	}

	public void addCorrelation(String channelId, int index)
	{
		correlations.put(channelId, index);
	}

	public Map<String, Integer> getCorrelations()
	{
		return correlations;
	}

	@Override
	public String toString()
	{
		return correlations.toString();
	}
}
