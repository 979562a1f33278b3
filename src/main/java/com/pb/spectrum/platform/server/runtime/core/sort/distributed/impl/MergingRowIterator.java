/*
 * Presents several row iterators as one. Each DataMap is wrapped in a SortIndex built from the
 * sort columns and their per-column order signs, and the wrapped iterators are passed to
 * MergingIterator. next takes the next SortIndex from it and returns its reference.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.platform.server.runtime.core.sort.SortIndex;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class MergingRowIterator implements Iterator<DataMap> {

	private MergingIterator<SortIndex> mergingIter;
	private SortColumn[] sortColArray;

	private int orders[] = null;

	MergingRowIterator(List<SortColumn> sortColumns, List<Iterator<DataMap>> iterators) throws SortException {

		// Orders and the column array must be filled before the iterators are wrapped, since every
		// SortIndex reads them.
		this.orders = new int[sortColumns.size()];
		for(int i=0; i<sortColumns.size(); i++) {
			orders[i] = SortIndex.signum(sortColumns.get(i).getOrder());
		}
		this.sortColArray = sortColumns.toArray(new SortColumn[sortColumns.size()]);

		mergingIter = new MergingIterator<>(createIteratorList(iterators));
	}
	@Override
	public boolean hasNext() {
		return mergingIter.hasNext();
	}

	@Override
	public DataMap next() {
		return mergingIter.next().getReference();
	}

	private class DataMapConvertingIterator implements Iterator<SortIndex> {
		private Iterator<DataMap> dataMapIter;

		DataMapConvertingIterator(Iterator<DataMap> iter) {
			dataMapIter = iter;
		}

		@Override
		public boolean hasNext() {
			return dataMapIter.hasNext();
		}

		@Override
		public SortIndex next() {
			try {
				// Iterator.next cannot throw the checked SortException, so it is rethrown
				// unchecked.
				return new SortIndex(null, dataMapIter.next(), sortColArray, orders);
			} catch (SortException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private List<Iterator<SortIndex>> createIteratorList(List<Iterator<DataMap>> dataMapIters) {
		// Only wraps the iterators; rows are read when a wrapper's next is called.
		return dataMapIters.stream()
				.map(i -> new DataMapConvertingIterator(i)).collect(Collectors.toList());
	}
}
