/*
 * Creates a named connection of a type from options and lists connection names of a type name.
 */
package com.pb.spectrum.api.metadata.connection.config;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface ResourceConnectionConfigurator
{
	/**
	 * readOnly is a boxed Boolean, so callers can pass null.
	 */
	void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly,
			Map<String, Serializable> options) throws ResourceConnectionException;

	/**
	 * Takes the type's name as a String, not a ResourceConnectionType.
	 */
	Collection<String> listConnectionNamesByType(String resourceConnectionTypeName);
}
