package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data map sorter, performs sort on a sequence of data map rows, utilizing a
 * sort key composed of one or more sortable columns. While data is provided
 * as a sequential stream of rows, all rows must be resident in memory.
 */
public class InternalRowSorter implements RowSorter, SortIndexRowSorter {
	private List<SortColumn> sortColumns = null;
	private List<SortIndex> indexList;
	private int [] orders = null;
	private DataMapSerializer serializer;
	private InternalSorter sort;
	private DataMapFactory dataMapFactory;
	private NullPrecedenceType[] nullPrecedences;

    /**
     * Constructor. Takes the list of sort columns to use.
     * 
     * @param sortColumns list of columns to order by.
     */
    public InternalRowSorter(List<SortColumn> sortColumns
    		, DataMapFactory dataMapFactory ) {
    	assert sortColumns != null;
    	this.sortColumns = sortColumns;
    	this.serializer = SerializerFactory.createSerializer(dataMapFactory);
    	orders = new int[sortColumns.size()];
    	
    	for(int i = 0 ; i < sortColumns.size(); i++) {
    		orders[i] = SortIndex.signum(sortColumns.get(i).getOrder()); 
    	}
    	
    	nullPrecedences = new NullPrecedenceType[sortColumns.size()];
		for(int i=0; i<sortColumns.size(); i++){
			nullPrecedences[i] = sortColumns.get(i).getNullPrecedence();
		}
    	
    	this.indexList = new ArrayList<SortIndex>();
    	this.dataMapFactory=dataMapFactory;
    }

	/**
	 * Add a DataMap to the group of values to be sorted. <b>NOTE</b>: may not be
	 * called is a sort has already taken place. Can only sort once.
	 * 
	 * @param dataMap DataMap to added to group of values to be sorted.
	 * @throws SortException thrown if a sort has already taken place.
	 */
	public void add(DataMap dataMap) throws SortException {
		
		if (isSorted()) {
			throw new SortException("Cannot add rows after sorting has taken place");
		}
		
		// To reduce memory allocation, simply create an *internal* reference to
		// the incoming map
		SortIndex index = new SortIndex( null, dataMap
    			, sortColumns.toArray(new SortColumn[sortColumns.size()]), orders);
		indexList.add( index );
		
	}
	
	/**
	 * Add a Map to the group of values to be sorted. <b>NOTE</b>: may
	 * not be called if a sort has already taken place. Can only sort
	 * once.
	 * 
	 * @param value Map to added to group of values to be sorted.
	 * @throws SortException thrown if a sort has already taken place.
	 */
	@SuppressWarnings("unchecked")
	public void add(Map value) throws SortException {
		add(dataMapFactory.create(value));
	}

	/**
	 * Perform the sort of the previously loaded elements. <b>NOTE:</b> Can only sort once.
	 * 
	 * @throws SortException thrown if a sort has already taken place.
	 */
	public void sort() throws SortException {
		
		if (isSorted()) {
			throw new SortException("Cannot sort again after sorting has taken place");
		}

		sort = new InternalSorter(serializer, indexList);
		sort.sort();
	}
	
	/**
	 * Returns an Iterator which provides access to sorted values only after
	 * {@link #sort sort()} has been called.
	 * 
	 * @return Iterator sorted representation of added Map values.
	 * @throws RuntimeException thrown if a sort has not yet taken place.
	 */
	public Iterator getRowIterator() {
		if ( !isSorted() ) {
			throw new RuntimeException("Values have not been sorted yet. Call sort() before requesting iterator.");
		}
		
		return sort.getRowIterator();
	}
	
	/**
	 * Return a count of the the number of values added to the Sorter.
	 * 
	 * @return count of the items added to the Sorter.
	 */
	public long getCount() {
		return this.indexList.size();
	}

	private boolean isSorted() {
		return (sort != null);
	}

	public List getRows() {
		return this.indexList;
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
		
		SortIndex index = new SortIndex( bytes, keys, orders);
		index.setNullPrecedences(nullPrecedences);
		indexList.add( index );
		
	}
}
