package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sorts in memory until internalSortThreshold rows are held, then replaces the sorter with an
 * external one and moves the held rows across.
 */
public class RowSorterImpl implements RowSorter, SortIndexRowSorter
{
	private static Logger logger = LoggerFactory.getLogger(RowSorterImpl.class);

	private List<SortColumn> sortColumns;

	private RowSorter    sorter;
	private int          internalSortThreshold;
	private int          nTempFiles;
	private boolean      useCompressedStream;
	private DataMapFactory dataMapFactory;
	private String       tmpDir;

	/**
	 * A sorter is always created here. externalCacheSize is halved with integer division: 9 gives
	 * 4 temp files per side, 1 gives 0.
	 */
	RowSorterImpl(List<SortColumn> sortColumns, int internalCacheSize,
				  int externalCacheSize, boolean useCompressedStream,
				  NullPrecedenceType globalNullPrecedence,
				  DataMapFactory dataMapFactory, String tmpDir)
	{
		assert sortColumns != null;
		setSortColumnsWithFinalNullPrecedence(sortColumns, globalNullPrecedence);

		// Start out internal by default; switch to external if internalSortThreshold is exceeded
		sorter = new InternalRowSorter(sortColumns, dataMapFactory);

		// Maximum number of rows sorted in memory
		internalSortThreshold = internalCacheSize;

		// Number of temp files per side (i.e., number of temp files required is 2 * nTempFiles)
		nTempFiles            = externalCacheSize / 2;

		// Remember if the temp file streams use compression
		this.useCompressedStream = useCompressedStream;

		// Remember the data map factory
		this.dataMapFactory = dataMapFactory;

		// Remember the temp file directory
		this.tmpDir = tmpDir;

		if (logger.isDebugEnabled()) logger.debug("RowSorter settings: " +
				"  internalCacheSize=" + internalCacheSize +
				"    externalCacheSize=" + externalCacheSize +
				"   useCompressedStream=" + useCompressedStream +
				"   sortColumns=" + sortColumns);
	}


	/**
	 * Replaces any DEFAULT sort column null precedences with the global null precedence;
	 * stores the adjusted sort columns.
	 */
	private void setSortColumnsWithFinalNullPrecedence(List<SortColumn> sortColumns,
													   NullPrecedenceType globalNullPrecedence)
	{
		// Changes the caller's SortColumn objects in place. Columns with an explicit precedence
		// keep it.
		for(SortColumn sortcolumn : sortColumns){
			if (sortcolumn.getNullPrecedence() == NullPrecedenceType.DEFAULT )
				sortcolumn.setNullPrecedence(globalNullPrecedence);
		}
		this.sortColumns = sortColumns;
	}

	public void add(Map data) throws SortException
	{
		add(dataMapFactory.create(data));
	}


	/**
	 * Add a map of column name -> value pairs to the sorter to be sorted.
	 *
	 * @param dataMap Map of column name -> value pairs.
	 * @throws SortException Thrown if an error occurs when sorting
	 */
	@Override
	public void add(DataMap dataMap) throws SortException
	{
		// Create a sorter if none exists yet
		if (sorter == null)
		{
			sorter = internalSortThreshold >= 0 ?
					new InternalRowSorter(sortColumns, dataMapFactory)
					:
					new ExternalRowSorter(sortColumns,
							internalSortThreshold,
							nTempFiles,
							useCompressedStream, dataMapFactory, tmpDir);
		}

		// Switch to an external sort if the internal sort exceeds the sorter's limit
		if (sorter instanceof InternalRowSorter &&
			sorter.getCount() >= internalSortThreshold)
		{
			// The check runs before the new row is added, so the internal sorter holds at most
			// internalSortThreshold rows. With 1000, the 1001st add moves 1000 rows and the new
			// row goes to the external sorter. A threshold of 0 or less switches on the first add.
			logger.debug("External Sorter: {} -> {}", sorter.getCount(), internalSortThreshold);

			List<SortIndex> indexList = ((InternalRowSorter) sorter).getRows();
			sorter = new ExternalRowSorter(sortColumns,
					internalSortThreshold,
					nTempFiles,
					useCompressedStream, dataMapFactory, tmpDir);
			((ExternalRowSorter) sorter).addAll(indexList);
		}

		// Added after any switch, so the row goes to whichever sorter is now active.
		sorter.add(dataMap);
	}


	/**
	 * Sort all the rows which have been added using the add() method.
	 *
	 * @throws SortException Thrown if an error occurs when sorting
	 * @throws IllegalStateException Thrown if there is no sorter
	 */
	@Override
	public void sort() throws SortException
	{
		logger.debug("Sorting {} rows", sorter.getCount());

		if (sorter == null)
			throw new IllegalStateException("No rows have been added to sorter");

		sorter.sort();
	}


	/**
	 * Return an iterator over the sorted rows.
	 */
	@Override
	public Iterator getRowIterator()
	{
		return sorter.getRowIterator();
	}


	/**
	 * Return the number of rows added.
	 */
	@Override
	public long getCount()
	{
		return sorter.getCount();
	}


	/**
	 * Return an iterator over the sorted SortIndexes.
	 */
	@Override
	public Iterator<SortIndex> getSortIndexIterator()
	{
		// Throws ClassCastException if the current sorter does not implement SortIndexRowSorter.
		return ((SortIndexRowSorter) sorter).getSortIndexIterator();
	}


	/**
	 * Add key/data pair to sorter.
	 *
	 * @param keys the sort key values
	 * @param bytes the complete serialized data map
	 * @throws SortException Thrown if an exception occurs when sorting
	 */
	@Override
	public void add(Comparable[] keys, byte[] bytes) throws SortException
	{
		// Switch to an external sort if the internal sort exceeds the sorter's limit
		if (sorter instanceof InternalRowSorter &&
			sorter.getCount() >= internalSortThreshold)
		{
			// Same switch as in add(DataMap), so keyed rows follow the same in-memory limit.
			logger.debug("External Sorter: {} -> {}", sorter.getCount(), internalSortThreshold);

			List<SortIndex> indexList = ((InternalRowSorter) sorter).getRows();
			sorter = new ExternalRowSorter(sortColumns,
					internalSortThreshold,
					nTempFiles,
					useCompressedStream, dataMapFactory, tmpDir);
			((ExternalRowSorter) sorter).addAll(indexList);
		}

		((SortIndexRowSorter) sorter).add(keys, bytes);
	}

}
