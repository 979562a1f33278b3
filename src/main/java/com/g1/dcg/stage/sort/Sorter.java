/*
 * Sorts rows and exposes them through a raw Iterator and a long count.
 */
package com.g1.dcg.stage.sort;

import java.util.Iterator;

public interface Sorter
{
	void sort() throws SortException;

	Iterator getRowIterator();

	long getCount();
}
