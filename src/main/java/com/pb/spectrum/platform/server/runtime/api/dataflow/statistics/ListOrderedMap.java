package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map that keeps its insertion order and hands out its values as a list.
 */
public class ListOrderedMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	@Override
	public synchronized V put(K key, V value)
	{
		return super.put(key, value);
	}

	@Override
	public synchronized V putIfAbsent(K key, V value)
	{
		return super.putIfAbsent(key, value);
	}

	public synchronized List<V> orderedValues()
	{
		return new ArrayList<>(values());
	}
}
