package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

/**
 * The output to write {@link DataMap} data.
 */
public interface DataMapOutput {
	/**
	 * Returns the total number of records written through this output.
	 * 
	 * @return the count
	 */
	long getTotalRecords();

	/**
	 * Write data to the output.
	 * 
	 * @param dataMap
	 *            the data to write
	 */
	void write(DataMap dataMap);

	/**
	 * Frees all the resources allocated for the {@code DataMapOutput}.
	 */
	void close();
}
