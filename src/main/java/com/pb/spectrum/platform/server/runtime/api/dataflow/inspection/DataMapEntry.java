/*
 * Holds a row as an ordered list of key/value Entry objects so it can be serialized, and rebuilds
 * a map from them. Conversion recurses both ways, but only through list values: on the way in,
 * maps inside lists become nested DataMapEntry objects, and value() turns them back into data maps
 * made by a shared DefaultDataMapFactory. A map that is a direct value, not inside a list, is kept
 * as it is.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of inspection input, as name/value entries; a list of DataMapEntry as a value holds child rows.
 */
public class DataMapEntry implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final DataMapFactory CHILD_ROW_FACTORY = new DefaultDataMapFactory();

	/**
	 * Kept in the iteration order of the input row.
	 */
	private List<Entry> entries = new ArrayList<>();

	public DataMapEntry(Map<String, ?> row)
	{
		for (Map.Entry<String, ?> field : row.entrySet())
		{
			entries.add(new Entry(field.getKey(), toEntryValue(field.getValue())));
		}
	}

	public List<Entry> getEntries()
	{
		return entries;
	}

	public Map<String, Object> value()
	{
		// LinkedHashMap keeps the entries' order in the result.
		Map<String, Object> map = new LinkedHashMap<>();
		for (Entry entry : entries)
		{
			map.put(entry.getKey(), toMapValue(entry.getValue()));
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Object toEntryValue(Object value)
	{
		// List items that are not maps, such as strings or nulls, go into the new list unchanged.
		if (value instanceof List)
		{
			List<Object> list = new ArrayList<>();
			for (Object item : (List<Object>) value)
			{
				list.add(item instanceof Map ? new DataMapEntry((Map<String, ?>) item) : item);
			}
			return list;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Object toMapValue(Object value)
	{
		if (value instanceof List)
		{
			List<Object> list = new ArrayList<>();
			for (Object item : (List<Object>) value)
			{
				// Child rows come back as data maps from the factory, not as plain LinkedHashMaps.
				list.add(item instanceof DataMapEntry ? CHILD_ROW_FACTORY.create(((DataMapEntry) item).value()) : item);
			}
			return list;
		}
		return value;
	}

	public static class Entry implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private String key;
		private Object value;

		public Entry(String key, Object value)
		{
			this.key = key;
			this.value = value;
		}

		public String getKey()
		{
			return key;
		}

		public Object getValue()
		{
			return value;
		}
	}
}
