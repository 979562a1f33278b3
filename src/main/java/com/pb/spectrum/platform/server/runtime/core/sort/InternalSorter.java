package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.sort.Sorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Performs in memory sort. If you have a data set that will fit into memory use
 * this class. Otherwise use the {@link ExternalRowSorter external row sorter }.
 */
class InternalSorter implements Sorter, SortIndexSorter {
	private DataMapSerializer serializer;
	private List<SortIndex> indexList;

	/**
	 * Constructor.
	 */
	public InternalSorter(DataMapSerializer serializer, List<SortIndex> indexes) {
		assert serializer != null;
		assert indexes != null;
		this.serializer = serializer;
		this.indexList = indexes;
	}

	/**
	 * Sort the elements.
	 */
	public void sort() {
		SortIndex[] indexArray = indexList.toArray(new SortIndex[indexList.size()]);
		Arrays.parallelSort(indexArray);
		indexList = new ArrayList<SortIndex>(Arrays.asList(indexArray));
	}

	/**
	 * Returns a sorted Iterator for Maps. 
	 * 
	 * @return sorted Iterator for Maps. 
	 */
	public Iterator getRowIterator() {
		return new InternalRowSortIterator(indexList);
	}

	@Override
	public Iterator<SortIndex> getSortIndexIterator() {
		return indexList.iterator();
	}

	/**
	 * Return a count of all the values added to the Sorter.
	 * 
	 * @return count of all values added to the Sorter.
	 */
	public long getCount() {
		return this.indexList.size();
	}

	private class InternalRowSortIterator implements Iterator {
		private List index;
		private int pos = 0;

		InternalRowSortIterator(List index) {
			this.index = index;
		}

		public boolean hasNext() {
			return pos < this.index.size();
		}

		public Object next() {
			SortIndex sortIndex = (SortIndex) index.get(pos++);

			try {
				Object dataMap = sortIndex.getReference();
				if (dataMap == null) {
					dataMap = serializer.deserialize(sortIndex.getData());
				}
				return dataMap;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void remove() {
			throw new UnsupportedOperationException("Remove not supported on sorted iterator");
		}
	}
}
