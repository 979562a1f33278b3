/*
 * Creates RowSorters for given columns, optionally with explicit cache sizes and a
 * compressed-stream flag.
 */
package com.g1.dcg.stage.sort;

import java.util.List;

public interface RowSorterFactory
{
	RowSorter create(List<SortColumn> sortColumns, int internalCacheSize, int externalCacheSize, boolean useCompressedStream);

	RowSorter create(List<SortColumn> sortColumns);
}
