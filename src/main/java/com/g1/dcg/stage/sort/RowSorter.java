/*
 * A Sorter that receives its rows one DataMap at a time.
 */
package com.g1.dcg.stage.sort;

import com.g1.dcg.stage.DataMap;

public interface RowSorter extends Sorter
{
	void add(DataMap dataMap) throws SortException;
}
