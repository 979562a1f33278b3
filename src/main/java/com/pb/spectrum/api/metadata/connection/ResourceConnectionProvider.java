package com.pb.spectrum.api.metadata.connection;

import java.io.Serializable;
import java.util.Map;

public interface ResourceConnectionProvider
{
	/**
	 * Opens a connection of the type, from the named connection definition or, when options are given, from them.
	 */
	ResourceConnection createConnection(String resourceConnectionTypeName, String connectionDefName,
			Map<String, Serializable> options) throws ResourceConnectionException;
}
