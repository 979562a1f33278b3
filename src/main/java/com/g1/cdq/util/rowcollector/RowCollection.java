package com.g1.cdq.util.rowcollector;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects rows so that they can be read again and again: a row is copied when added and every read gets a
 * fresh copy, so that readers changing the rows they get do not change what is replayed. Null entries are kept.
 */
public class RowCollection extends AbstractCollection<DataMap>
{
	private final DataMapFactory dataMapFactory;
	private final List<DataMap> rows = new ArrayList<DataMap>();

	public RowCollection(DataMapFactory dataMapFactory)
	{
		this.dataMapFactory = dataMapFactory;
	}

	@Override
	public boolean add(DataMap row)
	{
		return rows.add(copy(row));
	}

	@Override
	public int size()
	{
		return rows.size();
	}

	@Override
	public void clear()
	{
		rows.clear();
	}

	@Override
	public Iterator<DataMap> iterator()
	{
		final Iterator<DataMap> iterator = rows.iterator();
		return new Iterator<DataMap>()
		{
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}

			@Override
			public DataMap next()
			{
				return copy(iterator.next());
			}

			@Override
			public void remove()
			{
				iterator.remove();
			}
		};
	}

	private DataMap copy(DataMap row)
	{
		return row != null ? dataMapFactory.create(row) : null;
	}
}
