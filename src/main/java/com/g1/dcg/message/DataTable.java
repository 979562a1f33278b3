package com.g1.dcg.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Rows sharing one column list. Serializers should read the rows through {@link #iterator()}, which
 * subclasses may override to present converted copies.
 */
public class DataTable implements Iterable<DataRow>
{
	private final DataColumnList columns = new DataColumnList();
	private final List<DataRow> rows = new ArrayList<DataRow>();

	public DataColumnList getColumns()
	{
		return columns;
	}

	public void addColumn(String name)
	{
		columns.add(name);
	}

	/**
	 * @return a new row on this table's column list; it still has to be added with {@link #addRow(DataRow)}
	 */
	public DataRow newRow()
	{
		return new DataRow(columns);
	}

	/**
	 * Adds a row; a row made on another column list is copied onto this table's columns.
	 */
	public void addRow(DataRow row)
	{
		if (row.getColumns() == columns)
		{
			rows.add(row);
			return;
		}
		DataRow copy = newRow();
		DataColumnList rowColumns = row.getColumns();
		String[] values = row.getValues();
		for (int i = 0; i < rowColumns.size(); i++)
		{
			copy.set(rowColumns.get(i), i < values.length ? values[i] : null);
		}
		for (String childName : row.listChildNames())
		{
			copy.setChildren(childName, row.getChildren(childName));
		}
		rows.add(copy);
	}

	public List<DataRow> getRows()
	{
		return Collections.unmodifiableList(rows);
	}

	@Override
	public Iterator<DataRow> iterator()
	{
		return getRows().iterator();
	}
}
