package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link RowSorter} which leverages an {@link ExternalSorter
 * ExternalSorter}.
 */
public class ExternalRowSorter implements RowSorter, SortIndexRowSorter {

	private static final String INDEX_INPUT_FILENAME = "tmpsorter_index";
	private int internalSortThreshold;
	private int nTempFiles;
	private List<SortColumn>	sortColumns		= null;
	private int[] orders = null;
	private NullPrecedenceType[] nullPrecedences;

	private ArrayList<File> indexFiles = null;

	private ArrayList<DataOutputStream> indexOutputs = null;

	private long rows = 0;

	private ArrayList<SortIndex> indexElements;

	private DataMapFactory dataMapFactory;

	private DataMapSerializer serializer;

	private boolean useCompressedStream;

	private ExternalSorter sort;
	
	private int counter;

	private boolean multipleRuns = false;
	private boolean multipleRunsMarker;
	
	private String tmpDir;

	/**
	 * Package private constructor.
	 */
	ExternalRowSorter(final List<SortColumn> sortColumns,
			final int internalSortThreshold, final int nTempFiles,
			final boolean useCompressedStream,
			final DataMapFactory dataMapFactory, final String tmpDir ) {

		this.useCompressedStream = useCompressedStream;
		this.serializer = SerializerFactory.createSerializer(dataMapFactory);

		this.internalSortThreshold = internalSortThreshold;
		this.nTempFiles = nTempFiles;
		this.sortColumns = sortColumns;
		this.dataMapFactory = dataMapFactory;

		orders = new int[sortColumns.size()];

		for (int i = 0; i < sortColumns.size(); i++) {
			orders[i] = SortIndex.signum(sortColumns.get(i).getOrder());
		}
		
		nullPrecedences = new NullPrecedenceType[sortColumns.size()];
		for(int i=0; i<sortColumns.size(); i++){
			nullPrecedences[i] = sortColumns.get(i).getNullPrecedence();
		}

		this.indexElements = new ArrayList<SortIndex>(internalSortThreshold);
		this.counter = 0;
		this.indexFiles = new ArrayList<File>();
		this.indexOutputs = new ArrayList<DataOutputStream>(nTempFiles);
		this.tmpDir = tmpDir;
		File tmpDirFile = new File(tmpDir);
		if(!tmpDirFile.exists() && !tmpDirFile.mkdirs()){
			throw new RuntimeException("Unable to create sort temp directory " + tmpDirFile.getAbsolutePath() );
		}
	}

	/**
	 * Add a Map to the group of values to be sorted. <b>NOTE</b>: may not be
	 * called if a sort has already taken place. Can only sort once.
	 * 
	 * @param value
	 *            Map to added to group of values to be sorted.
	 * @throws SortException
	 *             thrown if a sort has already taken place.
	 */
	@SuppressWarnings("unchecked")
	public void add(final Map value) throws SortException {
		add(dataMapFactory.create(value));
	}

	public void addAll(List<SortIndex> list){
		try {
			indexElements.addAll(list);
			rows += list.size();
			writeIndex();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Add a DataMap to the group of values to be sorted. <b>NOTE</b>: may not
	 * be called is a sort has already taken place. Can only sort once.
	 * 
	 * @param dataMap
	 *            DataMap to added to group of values to be sorted.
	 * @throws SortException
	 *             thrown if a sort has already taken place.
	 */
	public void add(final DataMap dataMap) throws SortException {

		if (isSorted()) {
			throw new SortException(
					"Cannot add rows after sorting has taken place");
		}

		try {
			SortIndex sortIndex = new SortIndex(null, dataMap, sortColumns
					.toArray(new SortColumn[sortColumns.size()]), orders);
			
			this.indexElements.add(sortIndex);
			this.rows++;
	
			if (indexElements.size() >= internalSortThreshold) {
				writeIndex();
			}
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Perform the sort of the previously loaded elements. <b>NOTE:</b> Can only
	 * sort once.
	 * 
	 * @throws SortException
	 *             thrown if a sort has already taken place.
	 */
	public void sort() throws SortException {

		if (isSorted()) {
			throw new SortException("Cannot sort again after sorting has taken place");
		}

		try {
			if (indexElements.size() > 0) {
				writeIndex();
			}
			for (DataOutputStream indexOutput : indexOutputs) {
				StreamFactory.silentClose(indexOutput);
			}

			sort = new ExternalSorter(serializer, indexFiles
					, sortColumns.toArray(new SortColumn[sortColumns.size()])
					, rows, useCompressedStream, multipleRuns, tmpDir);
			sort.sort();
		} catch (IOException ioe) {
			throw new SortException(ioe);
		}
	}

	/**
	 * Returns an Iterator which provides access to sorted values only after
	 * {@link #sort sort()} has been called.
	 * 
	 * @return Iterator sorted representation of added Map values.
	 * @throws RuntimeException
	 *             thrown if a sort has not yet taken place.
	 */
	public Iterator getRowIterator() {
		if (!isSorted()) {
			throw new RuntimeException(
					"Values have not been sorted yet. Call sort() before requesting iterator.");
		}

		return sort.getRowIterator();
	}

	/**
	 * Return a count of the the number of values added to the Sorter.
	 * 
	 * @return count of the items added to the Sorter.
	 */
	public long getCount() {
		return rows;
	}

	private boolean isSorted() {
		return sort != null;
	}

	private void writeIndex() throws IOException {
		if(multipleRunsMarker){
			multipleRuns = true;
		}
		if (counter >= indexFiles.size()) {
			File indexFile = File.createTempFile(
					ExternalRowSorter.INDEX_INPUT_FILENAME, null, new File(tmpDir));
			indexFile.deleteOnExit();
			DataOutputStream indexOutput = StreamFactory.getDataOutputStream(
					indexFile, useCompressedStream);
			indexFiles.add(indexFile);
			indexOutputs.add(indexOutput);
		}

		DataOutputStream indexOutput = indexOutputs.get(counter % nTempFiles);
		SortIndex[] anArray = new SortIndex[indexElements.size()];
		indexElements.toArray(anArray);

		Arrays.sort(anArray);

		for (SortIndex index : anArray) {
			if (index.getData() == null) {
				index.serialize(serializer);
			}
			
			SortIndex.write(index, sortColumns.toArray(new SortColumn[sortColumns.size()]), indexOutput);
		}
		
		SortIndex.writeEndOfRun(indexOutput);

		indexOutput.flush();

		indexElements = new ArrayList<SortIndex>(internalSortThreshold);

		counter++;
		if(counter > 0 && (counter % nTempFiles == 0 ) ){
			counter = 0;
			multipleRunsMarker = true;
		}
	}

	public boolean isMultipleRuns() {
		return multipleRuns;
	}

	@Override
	public Iterator<SortIndex> getSortIndexIterator() {
		return sort.getSortIndexIterator();
	}

	@Override
	public void add(Comparable[] keys, byte[] bytes) throws SortException {
		
		if (isSorted()) {
			throw new SortException(
					"Cannot add rows after sorting has taken place");
		}

		try {
			SortIndex sortIndex = new SortIndex(bytes, keys, orders);
			sortIndex.setNullPrecedences(nullPrecedences);
			
			this.indexElements.add(sortIndex);
			this.rows++;
	
			if (indexElements.size() >= internalSortThreshold) {
				writeIndex();
			}
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}
}
