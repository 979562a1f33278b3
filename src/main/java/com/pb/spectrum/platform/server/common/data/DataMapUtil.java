package com.pb.spectrum.platform.server.common.data;

import com.g1.dcg.message.DataColumnList;
import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts message rows to rows of a dataflow: each column with a value becomes a field, each list of child rows
 * a field holding the converted children.
 */
public final class DataMapUtil
{
	private DataMapUtil()
	{
	}

	public static List<DataMap> createMaps(List<DataRow> rows)
	{
		List<DataMap> maps = new ArrayList<>();
		if (rows != null)
		{
			for (DataRow row : rows)
			{
				maps.add(create(row));
			}
		}
		return maps;
	}

	public static DataMap create(DataRow row)
	{
		DataMap map = new DefaultDataMap();
		DataColumnList columns = row.getColumns();
		String[] values = row.getValues();
		for (int i = 0; i < values.length && i < columns.size(); i++)
		{
			if (values[i] != null)
			{
				map.put(columns.get(i), values[i]);
			}
		}
		for (String childName : row.listChildNames())
		{
			List<DataRow> children = row.getChildren(childName);
			if (children != null)
			{
				map.put(childName, new ArrayList<>(createMaps(children)));
			}
		}
		return map;
	}
}
