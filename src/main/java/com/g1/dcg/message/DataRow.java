package com.g1.dcg.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row of string values, stored by the index of their column in a column list that may be shared with other
 * rows (those of one table), plus named lists of child rows.
 */
public class DataRow
{
	private final DataColumnList columns;
	private String[] values = new String[0];
	private final Map<String, List<DataRow>> children = new LinkedHashMap<String, List<DataRow>>();

	public DataRow()
	{
		this(new DataColumnList());
	}

	public DataRow(DataColumnList columns)
	{
		this.columns = columns != null ? columns : new DataColumnList();
	}

	public DataColumnList getColumns()
	{
		return columns;
	}

	public int getColumnIndex(String name)
	{
		return columns.indexOf(name);
	}

	/**
	 * Sets the value of a column, adding the column when it is missing.
	 */
	public void set(String name, String value)
	{
		int index = columns.add(name);
		ensureCapacity(index + 1);
		values[index] = value;
	}

	public String get(String name)
	{
		int index = columns.indexOf(name);
		return index >= 0 ? get(index) : null;
	}

	public String get(int index)
	{
		return index >= 0 && index < values.length ? values[index] : null;
	}

	/**
	 * @return a copy of the values, one for each column of the column list
	 */
	public String[] getValues()
	{
		return Arrays.copyOf(values, Math.max(values.length, columns.size()));
	}

	public void setValues(String[] values)
	{
		this.values = values != null ? values.clone() : new String[0];
	}

	public Set<String> listChildNames()
	{
		return children.keySet();
	}

	public List<DataRow> getChildren(String name)
	{
		return children.get(name);
	}

	public void setChildren(String name, List<DataRow> rows)
	{
		if (rows == null)
		{
			children.remove(name);
		}
		else
		{
			children.put(name, new ArrayList<DataRow>(rows));
		}
	}

	private void ensureCapacity(int size)
	{
		if (values.length < size)
		{
			values = Arrays.copyOf(values, Math.max(size, columns.size()));
		}
	}
}
