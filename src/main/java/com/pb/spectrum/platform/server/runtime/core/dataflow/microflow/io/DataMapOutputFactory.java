package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

/**
 * The interface DataMapOutputFactory.
 */
public interface DataMapOutputFactory {

	/**
	 * Creates a new instance of {@code DataMapOutput}.
	 * 
	 * @return the initialized {@code DataMapOutput}
	 * @throws DataMapIOException
	 *             if the initialization fails
	 */
	DataMapOutput create() throws DataMapIOException;

}
