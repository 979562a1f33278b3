package com.pb.spectrum.platform.server.common.data;

import com.g1.dcg.stage.DataMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row: field names to values, in insertion order, with the row's correlation info.
 */
public class DefaultDataMap extends LinkedHashMap<String, Object> implements DataMap
{
	private static final long serialVersionUID = 1L;

	private CorrelationInfo correlationInfo;

	public DefaultDataMap()
	{
	}

	DefaultDataMap(Map<String, ?> data)
	{
		super(data);
	}

	/**
	 * @return the row's correlation info, never null
	 */
	public CorrelationInfo getCorrelationInfo()
	{
		if (correlationInfo == null)
		{
			correlationInfo = new CorrelationInfo();
		}
		return correlationInfo;
	}

	void setCorrelationInfo(CorrelationInfo correlationInfo)
	{
		this.correlationInfo = correlationInfo;
	}

	/**
	 * A shallow copy of the fields with its own copy of the correlation info.
	 */
	@Override
	public DefaultDataMap clone()
	{
		DefaultDataMap copy = (DefaultDataMap) super.clone();
		copy.setCorrelationInfo(correlationInfo != null ? new CorrelationInfo(correlationInfo) : null);
		return copy;
	}
}
