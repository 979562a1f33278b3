package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;
import com.g1.dcg.stage.sort.Sorter;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl.MergingIterator;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * External map sorting utility. External sorting is to be used for sorting
 * large amounts of data which might not fit entirely in main memory. The
 * sorted runs stored in the temporary index files are merged (if there is
 * more than one run per file) and then read back in sort order.
 * <p>
 * 
 * <b>NOTE:</b> After the sort is performed, intermediate index files which
 * are not part of the sorted output will be deleted.
 */
class ExternalSorter implements Sorter, SortIndexSorter {

	private static Log log = LogFactory.getLog(ExternalSorter.class);

    private SortColumn[] sortColumns = null;
    private int[] orders = null;

    private ArrayList<File> indexFiles = null;

    private DataMapSerializer serializer;

	private long rows;

	private boolean sorted = false;

	private boolean useCompressedStream;

	private List<File>	sortedIndexFiles;
	private boolean multipleRuns = false;
    private String tmpDir;

    /**
	 * Package private constructor.
	 */
    ExternalSorter(final DataMapSerializer serializer
    		, final ArrayList<File> indexFiles
    		, final SortColumn[] sortColumns
			, final long rows
    		, final boolean useCompressedStream
    		, final boolean multipleRuns
    		, final String tmpDir
    ) {
    	
    	this.multipleRuns = multipleRuns;
    	
    	assert serializer != null;
    	assert indexFiles != null;
    	assert sortColumns != null;
    	
    	this.useCompressedStream = useCompressedStream;

    	this.serializer = serializer;
    	
    	this.sortColumns = sortColumns;

    	this.orders = new int[sortColumns.length];
    	
    	for(int i = 0 ; i < sortColumns.length; i++) {
    		// The sign of each column's order is computed once here and passed to every
    		// SortIndex.read and the merge.
    		orders[i] = SortIndex.signum(sortColumns[i].getOrder()); 
    	}

    	this.indexFiles = indexFiles;
    	this.rows = rows;
    	this.tmpDir = tmpDir;

    }
    
    /**
     * Perform the external sort. The {@link #getRowIterator} method will call
     * this method if the sort has not yet been performed.
     */
	public void sort() {
		try {
			// Merge the sorted index files
			sortedIndexFiles = new ArrayList<File>();
			if(multipleRuns){
				MergeSort mergeSort = new MergeSort(indexFiles, indexFiles.size(), sortColumns, orders
                        , rows, useCompressedStream, tmpDir );
				// The merge returns the files that now hold the sorted runs. Only these survive
				// cleanup.
				sortedIndexFiles.addAll( mergeSort.sort() );
			}
			else{
				// With a single run, the input files already are the sorted output and none of
				// them is deleted.
				sortedIndexFiles.addAll(indexFiles);
			}
			// Set only after the merge succeeds. A later iterator call would call sort() again,
			// but by then the finally block has deleted the input files.
			sorted = true;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} catch (ClassNotFoundException cnfe) {
			throw new RuntimeException(cnfe);
		} finally {
			// Clean up by removing the index files which are not part of the sorted output
			for (File indexFile : indexFiles) {
				// Files that are part of the sorted output are kept for the iterators. On a failed
				// merge the output list is empty, so every input index file is deleted.
				if (indexFile != null && !sortedIndexFiles.contains(indexFile)) {
					if (indexFile.exists()) {
						indexFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Returns a sorted Iterator for Maps.
	 * 
	 * @return sorted Iterator for Maps.
	 */
	public Iterator getRowIterator() {
		try {
			if (!sorted)
				sort();
			// Iterating to the end deletes the sorted files, so a second iterator over this sorter
			// finds nothing to read.
			return new MergingRowIterator(sortedIndexFiles);
		} catch (SortException se) {
			throw new RuntimeException(se);
		}
	}
	
	@Override
	public Iterator<SortIndex> getSortIndexIterator() {
		try {
			if (!sorted)
				sort();
			return new MergingByteArrayIterator(sortedIndexFiles);
		} catch (SortException se) {
			throw new RuntimeException(se);
		}
	}

	/**
	 * Return the count of all rows (Map values) added to the sorter.
	 * 
	 * @return count of all map rows added to the Sorter..
	 */
	public long getCount() {
		// This is the row count given at construction, not a count of rows read back.
		return this.rows;
	}

	/**
	 * Merges the sorted runs read from the index files into a single sorted
	 * sequence.
	 */
	private abstract class AbstractMergingIterator<T> implements Iterator<T> {

		private MergingIterator<SortIndex> mergingIterator;

		protected DataInputStream[] indexInputs = null;
		
		protected long rowsRead = 0;
		
		AbstractMergingIterator(List<File> indexFiles) throws SortException {
			List<Iterator<SortIndex>> indexIters = new ArrayList<Iterator<SortIndex>>();
			indexInputs = new DataInputStream[indexFiles.size()];
			try {
				DataInputStream dis = null;
				for(int inputFileIndex=0;inputFileIndex < indexInputs.length; inputFileIndex++) { 
					dis = StreamFactory.getDataInputStream(
							indexFiles.get(inputFileIndex), useCompressedStream);
					indexInputs[inputFileIndex] = dis;
					indexIters.add(new DataInputStreamIterator(dis));
				}
				mergingIterator = new MergingIterator<SortIndex>(indexIters);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	
		protected abstract T getData(SortIndex index) throws IOException;
		
		public T next() {
			SortIndex sortIndex = mergingIterator.next();
			// Counted before deserializing, so the failure message includes the row that failed.
			rowsRead++;

			try {
				T data = getData(sortIndex);
				return data;
			} catch (Exception e) {
				// A failed row closes every input and deletes the sorted files. The iterator is
				// unusable afterwards.
				this.close();
				
				if(log.isDebugEnabled()) {
					log.debug(e);
				}
				
				throw new NoSuchElementException(e.toString() + " [rows read=" +rowsRead+ "]");
			}
		}

		private void close() {
			for (DataInputStream indexInput : indexInputs) {
				if(indexInput!=null)					
					StreamFactory.silentClose(indexInput);
			}
			// Sorted files are consumed by iteration and are removed as soon as the merge is
			// exhausted or fails.
			for (File sortedFile : sortedIndexFiles) {
				if (sortedFile != null && sortedFile.exists()) {
					sortedFile.delete();
				}
			}
		}

		@Override
		public boolean hasNext() {
			boolean hasNext = mergingIterator.hasNext();
			// Reaching the end releases the streams and files. close() may run again from later
			// hasNext calls or finalize, which is why deletion checks that the file exists.
			if (!hasNext) {
				close();
			}
			return hasNext;
		}

		/**
		 * remove() operation is not supported by this implementation.
		 */
		public void remove() {
			throw new UnsupportedOperationException(
					"Cannot remove items from an externally sorted collection");
		}
		
		@Override
		protected void finalize() {
			close();
		}
	}
	
	private class MergingRowIterator extends AbstractMergingIterator<DataMap> {
		MergingRowIterator(List<File> indexFiles) throws SortException {
			super(indexFiles);
		}

		@Override
		protected DataMap getData(SortIndex sortIndex) throws IOException{
			// A record still holding its in-memory map is returned without deserializing.
			DataMap dataMap = sortIndex.getReference();
			if (dataMap == null) {
				dataMap = serializer.deserialize(sortIndex.getData());
			}
			return dataMap;
		}
	}
	
	private class MergingByteArrayIterator extends AbstractMergingIterator<SortIndex>{
		MergingByteArrayIterator(List<File> indexFiles) throws SortException {
			super(indexFiles);
		}

		@Override
		protected SortIndex getData(SortIndex sortIndex) throws IOException{
			return sortIndex;
		}	
	}
	
	private class DataInputStreamIterator implements Iterator<SortIndex> {
		private DataInputStream dis;
		private SortIndex current;
		DataInputStreamIterator(DataInputStream dis) {
			this.dis = dis;
			// The first record is read here so that hasNext can answer without touching the
			// stream.
			this.updateCurrent();
		}
		@Override
		public boolean hasNext() {
			return current != null;
		}
		@Override
		public SortIndex next() {
			SortIndex next = current;
			this.updateCurrent();
			return next;
		}
		private void updateCurrent() {
			try {
				current = SortIndex.read(sortColumns, orders, dis); 
				// Reading a file stops at the first end-of-run marker, so each file is read as a
				// single run.
				if(current.isEndOfRun()){
					current = null;
				}
			} catch (EOFException e) {
				current = null;
			} catch (IOException e) {
				current = null;
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
		}
		
	}
}
