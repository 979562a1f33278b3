package com.pb.spectrum.platform.server.runtime.core.sort.distributed;

import com.g1.dcg.stage.sort.SortColumn;

import java.net.URL;
import java.util.List;

public interface DistributedSortRuntimeManager {

	/**
	 * Starts the sort on the sorters.
	 * 
	 * @param id the id of the started sort
	 * @param sortRequestUrl the URL where the sorters can retrieve the data to be sorted
	 * @param sortResponseUrl the URL where the sorters can put the sorted data
	 * @param sortColumns the columns to sort on
	 * @param numSorters the number of sorters
	 */
	void startSort(String id, URL sortRequestUrl, URL sortResponseUrl, List<SortColumn> sortColumns,
			int numSorters);
}
