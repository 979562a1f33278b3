package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

/**
 * The interface DataMapInputFactory.
 */
public interface DataMapInputFactory {

	/**
	 * Creates a new instance of {@code DataMapInput}.
	 * 
	 * @return the initialized DataMapInput
	 * @throws DataMapIOException
	 *             if the initialization fails
	 */
	DataMapInput create() throws DataMapIOException;

}
