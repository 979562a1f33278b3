package com.pb.spectrum.platform.server.runtime.core.sort.distributed;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.sort.SortColumn;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

public interface SortDistributorManager {

	Future<Iterator<DataMap>> sort(String sortId, InputPort port, List<SortColumn> sortColumns, int numSorters, double mainNodeMultiplier) throws DistributedSortException;

	void close(String sortId);

	/**
	 * Called by the sorter nodes to retrieve the data to be sorted.
	 * @param sortId the id of the sort
	 * @param stream the stream to write the data to
	 * @throws DistributedSortException if any problem occurs
	 */
	void writeToStream(String sortId, OutputStream stream) throws DistributedSortException;

	/**
	 * Called by the sorter nodes when a sorted output stream is available to read
	 * @param sortId the id of the sort
	 * @param stream the stream to read the data from
	 * @throws DistributedSortException if any problem occurs
	 */
	void readFromStream(String sortId, InputStream stream) throws DistributedSortException;
}
