/*
 * Reads resource connection definitions from the connections folder on every call and answers each
 * lookup by scanning that listing. The connection types are collected from the definitions
 * themselves. createConnection writes a new definition file into the same folder through the
 * shared JAXB context, so it shows up in the next listing without any cache to refresh.
 */
package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

/**
 * Resource connections from &lt;definitions&gt;/connections/*.xml (see {@link ConnectionFolder}); the connection
 * types are those the definitions name. As a module's configurator it writes new definitions there.
 */
public class FileResourceConnectionConfigurationProvider implements ResourceConnectionConfigurationProvider,
		ResourceConnectionConfigurator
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
			// The connection name must match exactly; a null type name matches any type and gives
			// the first definition with that name.
			if (definition.getName() != null && definition.getName().equals(connectionName)
					&& (resourceConnectionTypeName == null
							|| resourceConnectionTypeName.equals(definition.getResourceConnectionType().getName())))
			{
				return definition;
			}
		}
		// Callers get null, not an exception, when no definition matches.
		return null;
	}

	@Override
	public Collection<ResourceConnectionType> getResourceConnectionTypes()
	{
		// The set drops repeats by the type's equality and keeps the order in which types are
		// first seen.
		Set<ResourceConnectionType> types = new LinkedHashSet<>();
		for (ResourceConnectionDefinition definition : listResourceConnectionDefinitions())
		{
			types.add(definition.getResourceConnectionType());
		}
		return types;
	}

	/**
	 * Writes the connection to &lt;definitions&gt;/connections/&lt;connectionName&gt;.xml, read from then on like any
	 * other definition; a definition has no read-only flag.
	 */
	@Override
	public void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly,
			Map<String, Serializable> options) throws ResourceConnectionException
	{
		ResourceConnectionDefinition definition = new ResourceConnectionDefinition(connectionName, type);
		// Null options leave the definition without options; otherwise each entry becomes one
		// OptionValue in the map's iteration order.
		if (options != null)
		{
			options.forEach((name, value) -> definition.getOptions().add(new ResourceConnectionDefinition.OptionValue(name, value)));
		}
		File folder = new File(definitionsDir, ConnectionFolder.CONNECTIONS);
		try
		{
			// Creates the connections folder when it is absent, so the first connection can be
			// written into a fresh definitions directory.
			Files.createDirectories(folder.toPath());
			// The file name is the connection name plus .xml, so a second connection with the same
			// name writes to the same file.
			DefinitionFolder.getContext().createMarshaller().marshal(definition, new File(folder, connectionName + ".xml"));
		}
		catch (IOException | JAXBException e)
		{
			// Both I/O and marshalling failures surface as one ResourceConnectionException that
			// keeps the cause.
			throw new ResourceConnectionException("Unable to write connection " + connectionName, e);
		}
	}

	@Override
	public Collection<String> listConnectionNamesByType(String resourceConnectionTypeName)
	{
		List<String> names = new ArrayList<>();
		for (ResourceConnectionDefinition definition : listResourceConnectionDefinitions())
		{
			// Compares the type's name exactly; names are collected in listing order.
			if (definition.getResourceConnectionType().getName().equals(resourceConnectionTypeName))
			{
				names.add(definition.getName());
			}
		}
		return names;
	}
}
