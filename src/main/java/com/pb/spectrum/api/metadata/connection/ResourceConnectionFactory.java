/*
 * Opens a resource connection for a caller-given name from a map of serializable options.
 */
package com.pb.spectrum.api.metadata.connection;

import java.io.Serializable;
import java.util.Map;

public interface ResourceConnectionFactory
{
	ResourceConnection createConnection(String connectionName, Map<String, Serializable> options)
			throws ResourceConnectionException;
}
