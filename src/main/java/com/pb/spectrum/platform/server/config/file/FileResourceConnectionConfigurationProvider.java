package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Resource connections from &lt;definitions&gt;/connections/*.xml (see {@link ConnectionFolder}); the connection
 * types are those the definitions name.
 */
public class FileResourceConnectionConfigurationProvider implements ResourceConnectionConfigurationProvider
{
	private File definitionsDir;

	public void setDefinitionsDir(File definitionsDir)
	{
		this.definitionsDir = definitionsDir;
	}

	@Override
	public Collection<ResourceConnectionDefinition> listResourceConnectionDefinitions()
	{
		return ConnectionFolder.readAll(definitionsDir, ConnectionFolder.CONNECTIONS, ResourceConnectionDefinition.class);
	}

	@Override
	public ResourceConnectionDefinition getResourceConnectionDefinitionByName(String resourceConnectionTypeName,
			String connectionName)
	{
		for (ResourceConnectionDefinition definition : listResourceConnectionDefinitions())
		{
			if (definition.getName() != null && definition.getName().equals(connectionName)
					&& (resourceConnectionTypeName == null
							|| resourceConnectionTypeName.equals(definition.getResourceConnectionType().getName())))
			{
				return definition;
			}
		}
		return null;
	}

	@Override
	public Collection<ResourceConnectionType> getResourceConnectionTypes()
	{
		Set<ResourceConnectionType> types = new LinkedHashSet<>();
		for (ResourceConnectionDefinition definition : listResourceConnectionDefinitions())
		{
			types.add(definition.getResourceConnectionType());
		}
		return types;
	}
}
