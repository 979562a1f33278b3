/*
 * Gives a port name, sort columns, and cache and compression values matching RowSorterFactory's
 * longer create.
 */
package com.g1.dcg.stage.sort;

import java.util.List;

public interface Sortable
{
	List<SortColumn> getSortColumns();

	String getPortName();

	boolean isOverrideDefaultSorterConfiguration();

	int getInternalCacheSize();

	int getExternalCacheSize();

	boolean isUseCompressedStream();
}
