package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityNotFoundException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The exposed dataflows (jobs, services, subflows) and process flows: every definition in the definitions folder
 * is exposed. Dataflows are read from &lt;definitions&gt;/dataflows/*.xml (root element &lt;dataflow&gt;), process
 * flows from &lt;definitions&gt;/processflows/*.xml (root element &lt;processFlow&gt;); see {@link DefinitionFolder}.
 * Each call reads the files afresh, so every caller gets a definition of its own.
 */
public class FileExposureConfigurationProvider implements ExposureConfigurationProvider
{
	private File definitionsDir;

	public void setDefinitionsDir(File definitionsDir)
	{
		this.definitionsDir = definitionsDir;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Version> T getExposedEntity(String name, EntityType type) throws ExposureConfigurationException
	{
		Version definition = DefinitionFolder.find(definitionsDir, subFolder(type), definitionClass(type), name);
		if (definition == null)
		{
			throw new ExposedEntityNotFoundException(type + " [" + name + "] is not defined in "
					+ new File(definitionsDir, subFolder(type)));
		}
		return (T) definition;
	}

	@Override
	public Collection<Version> listExposedEntities(EntityType type) throws ExposureConfigurationException
	{
		return new ArrayList<Version>(DefinitionFolder.readAll(definitionsDir, subFolder(type), definitionClass(type)));
	}

	private static String subFolder(EntityType type) throws ExposureConfigurationException
	{
		if (type == EntityType.Dataflow)
		{
			return DefinitionFolder.DATAFLOWS;
		}
		if (type == EntityType.ProcessFlow)
		{
			return DefinitionFolder.PROCESS_FLOWS;
		}
		throw new ExposureConfigurationException("Unknown entity type " + type);
	}

	private static Class<? extends Version> definitionClass(EntityType type)
	{
		return type == EntityType.ProcessFlow ? ProcessFlowVersionDefinition.class : DataflowVersionDefinition.class;
	}
}
