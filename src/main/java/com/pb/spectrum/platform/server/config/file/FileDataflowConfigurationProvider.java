/*
 * Each getDataflow call rescans the dataflows folder, so edited files take effect without a
 * restart, and an unknown name ends in a DataflowConfigurationException. parseDataflowXML runs raw
 * bytes through the same unmarshaller as the files. validateDataflow collects every error rather
 * than stopping at the first, and recurses into child dataflows under dotted stage paths.
 */
package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.JAXBException;

/**
 * Dataflow definitions from &lt;definitions&gt;/dataflows/*.xml (root element &lt;dataflow&gt;, the JAXB binding of
 * {@link DataflowVersionDefinition}; see {@link DefinitionFolder}), the parsing of such XML, and the check that a
 * definition forms a dataflow that can run: its stages are named and their ids unique, and every channel is
 * written by exactly the ports that something reads (a channel read by nothing blocks its writer, a channel written
 * by nothing leaves its reader waiting).
 */
public class FileDataflowConfigurationProvider implements DataflowConfigurationProvider
{
	/**
	 * Null until set; with no folder, listFiles finds nothing, so every lookup reports the
	 * dataflow as not defined.
	 */
	private File definitionsDir;

	public void setDefinitionsDir(File definitionsDir)
	{
		this.definitionsDir = definitionsDir;
	}

	@Override
	public DataflowVersionDefinition getDataflow(String name) throws DataflowConfigurationException
	{
		// Parses every file on each call and takes the first match in file-name order. An
		// unparsable file is skipped, so a broken definition also shows up as not defined.
		DataflowVersionDefinition definition = DefinitionFolder.find(definitionsDir, DefinitionFolder.DATAFLOWS,
				DataflowVersionDefinition.class, name);
		if (definition == null)
		{
			throw new DataflowConfigurationException("Dataflow [" + name + "] is not defined in "
					+ new File(definitionsDir, DefinitionFolder.DATAFLOWS));
		}
		return definition;
	}

	@Override
	public DataflowVersionDefinition parseDataflowXML(byte[] xml) throws DataflowConfigurationException
	{
		if (xml == null || xml.length == 0)
		{
			throw new DataflowConfigurationException("No dataflow XML");
		}
		try
		{
			// No file name is available to fall back on, so a dataflow without a name attribute
			// keeps a null name.
			return DefinitionFolder.unmarshal(new ByteArrayInputStream(xml), DataflowVersionDefinition.class, "dataflow XML");
		}
		catch (JAXBException | RuntimeException e)
		{
			// describe walks to the first cause with a message, or to the linked parse exception,
			// so the message shows the underlying parser error.
			throw new DataflowConfigurationException("Invalid dataflow XML: " + DefinitionFolder.describe(e), e);
		}
	}

	@Override
	public ValidationResults validateDataflow(DataflowVersionDefinition dataflow)
	{
		ValidationResults results = new ValidationResults();
		if (dataflow == null)
		{
			// A null definition gives one error with no path and skips all other checks.
			results.addError(ValidationErrorType.Dataflow, null, "No dataflow definition");
			return results;
		}
		// The top-level path is the dataflow name; when that is null or blank, stagePath uses the
		// bare stage label.
		validate(dataflow, dataflow.getName(), results);
		return results;
	}

	private void validate(DataflowVersionDefinition dataflow, String path, ValidationResults results)
	{
		if (dataflow.getStages().isEmpty())
		{
			results.addError(ValidationErrorType.Dataflow, path, "The dataflow has no stages");
		}
		// Insertion-ordered sets report unmatched channels in the order first met, and a channel
		// used by several ports counts once.
		Set<String> written = new LinkedHashSet<>();
		Set<String> read = new LinkedHashSet<>();

		// A dataflow input is a source: its output port writes into the channel it names, while an
		// output's input port reads one.
		for (DataflowInputDefinition input : dataflow.getInputs())
		{
			String label = input.getLabel();
			if (input.getOutputPort() == null || !hasId(input.getOutputPort().getChannel()))
			{
				results.addError(ValidationErrorType.Dataflow, path, "Input [" + label + "] is joined to no channel");
			}
			else
			{
				written.add(input.getOutputPort().getChannel().getChannelId());
			}
		}
		for (DataflowOutputDefinition output : dataflow.getOutputs())
		{
			String label = output.getLabel();
			if (output.getInputPort() == null || !hasId(output.getInputPort().getChannel()))
			{
				results.addError(ValidationErrorType.Dataflow, path, "Output [" + label + "] is joined to no channel");
			}
			else
			{
				read.add(output.getInputPort().getChannel().getChannelId());
			}
		}

		// This set is scoped to one level, and the recursive call makes a fresh one, so a child
		// dataflow may reuse its parent's stage ids.
		Set<String> stageIds = new HashSet<>();
		for (DataflowStageDefinition stage : dataflow.getStages())
		{
			// For example, path Main and label Sort give Main.Sort; a stage with no label is named
			// by its stageId.
			String name = stagePath(path, stage);
			if (isEmpty(stage.getStageId()))
			{
				results.addError(ValidationErrorType.Stage, name, "The stage has no stageId");
			}
			else if (!stageIds.add(stage.getStageId()))
			{
				results.addError(ValidationErrorType.Stage, name, "Stage id " + stage.getStageId() + " is used twice");
			}
			if (isEmpty(stage.getStageName()))
			{
				results.addError(ValidationErrorType.Stage, name, "The stage names no stage (stageName)");
			}
			for (DataflowInputPortDefinition port : stage.getInputPorts())
			{
				if (!hasId(port.getChannel()))
				{
					results.addError(ValidationErrorType.Stage, name, "Input port " + portName(port.getPortName(),
							port.getPortId()) + " is joined to no channel");
				}
				else
				{
					read.add(port.getChannel().getChannelId());
				}
			}
			for (DataflowOutputPortDefinition port : stage.getOutputPorts())
			{
				// An output port with no channel may stay unconnected; only a channel lacking an
				// id is an error.
				if (port.getChannel() != null)
				{
					if (!hasId(port.getChannel()))
					{
						results.addError(ValidationErrorType.Stage, name, "Output port " + portName(port.getPortName(),
								port.getPortId()) + " has a channel without an id");
					}
					else
					{
						written.add(port.getChannel().getChannelId());
					}
				}
			}
			if (stage.getChildDataflowVersionDefinition() != null)
			{
				// Checks the child with its own channel sets, so channels are matched only within
				// one dataflow level.
				validate(stage.getChildDataflowVersionDefinition(), name, results);
			}
		}

		// For example, input In writes c1 and a stage input port reads c1, so c1 is in both sets
		// and passes. A stage reading c2 that nothing writes gets this error.
		for (String channel : read)
		{
			if (!written.contains(channel))
			{
				results.addError(ValidationErrorType.Dataflow, path, "Channel " + channel + " is read but nothing writes to it");
			}
		}
		for (String channel : written)
		{
			if (!read.contains(channel))
			{
				results.addError(ValidationErrorType.Dataflow, path, "Channel " + channel + " is written but nothing reads it");
			}
		}
	}

	private static String stagePath(String path, DataflowStageDefinition stage)
	{
		String label = !isEmpty(stage.getLabel()) ? stage.getLabel() : stage.getStageId();
		return isEmpty(path) ? label : path + "." + label;
	}

	private static String portName(String name, String id)
	{
		return !isEmpty(name) ? name : id;
	}

	private static boolean hasId(DataflowChannelDefinition channel)
	{
		return channel != null && !isEmpty(channel.getChannelId());
	}

	private static boolean isEmpty(String value)
	{
		return value == null || value.trim().isEmpty();
	}
}
