package com.pb.spectrum.platform.server.common.data;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.util.Map;

/**
 * Creates {@link DefaultDataMap} rows. A copy of a DefaultDataMap carries its own copy of the correlation info.
 */
public class DefaultDataMapFactory implements DataMapFactory
{
	@Override
	public DataMap create()
	{
		return new DefaultDataMap();
	}

	@Override
	public DataMap create(Map<String, ?> data)
	{
		if (data instanceof DefaultDataMap)
		{
			return ((DefaultDataMap) data).clone();
		}
		return data != null ? new DefaultDataMap(data) : new DefaultDataMap();
	}

	@Override
	public DataMap create(DataMap data)
	{
		return create((Map<String, ?>) data);
	}
}
