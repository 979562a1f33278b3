package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

/**
 * The input to read {@link DataMap} data.
 * <p>
 * The data is read in order on each call of the read() method.
 */
public interface DataMapInput {
	/**
	 * Reads the next {@link DataMap}.
	 * 
	 * @return the next DataMap or null if no more DataMaps are available
	 */
	DataMap read();

	/**
	 * Frees all the resources allocated for the {@code DataMapInput}.
	 */
	void close();

}
