package com.g1.dcg.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ordered column names shared by the rows of a table: a row stores its values by the column's index.
 */
public class DataColumnList
{
	private final List<String> names = new ArrayList<String>();
	private final Map<String, Integer> indexes = new HashMap<String, Integer>();

	public DataColumnList()
	{
	}

	public DataColumnList(DataColumnList columns)
	{
		if (columns != null)
		{
			for (String name : columns.getNames())
			{
				add(name);
			}
		}
	}

	/**
	 * Adds the column if it is missing.
	 *
	 * @return the column's index
	 */
	public synchronized int add(String name)
	{
		Integer index = indexes.get(name);
		if (index == null)
		{
			index = names.size();
			names.add(name);
			indexes.put(name, index);
		}
		return index;
	}

	/**
	 * @return the column's index, or -1 when there is no such column
	 */
	public synchronized int indexOf(String name)
	{
		Integer index = indexes.get(name);
		return index != null ? index : -1;
	}

	public synchronized String get(int index)
	{
		return names.get(index);
	}

	public synchronized int size()
	{
		return names.size();
	}

	public synchronized List<String> getNames()
	{
		return Collections.unmodifiableList(new ArrayList<String>(names));
	}
}
