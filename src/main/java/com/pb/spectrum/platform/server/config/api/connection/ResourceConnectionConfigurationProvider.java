/*
 * Read-only view of configured resource connections. It gives all definitions, a lookup by
 * connection type name plus connection name, and the connection types that are available.
 */
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.util.Collection;

public interface ResourceConnectionConfigurationProvider
{
	Collection<ResourceConnectionDefinition> listResourceConnectionDefinitions();

	ResourceConnectionDefinition getResourceConnectionDefinitionByName(String resourceConnectionTypeName, String connectionName);

	Collection<ResourceConnectionType> getResourceConnectionTypes();
}
