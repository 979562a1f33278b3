/*
 * Turns a dataflow definition into stage metadata, so the dataflow can be offered as a stage. Each
 * dataflow input becomes an input port and each output an output port, in definition order, named
 * by their labels and typed by their schemas.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public final class DataflowStageMetadataFactory
{
	private DataflowStageMetadataFactory()
	{
	}

	public static StageMetadata make(DataflowVersionDefinition definition)
	{
		StageInterface stageInterface = new StageInterface();
		stageInterface.setName(definition.getName());
		for (DataflowInputDefinition input : definition.getInputs())
		{
			stageInterface.getInputPorts().add(createPort(input.getLabel(), input.getSchema()));
		}
		for (DataflowOutputDefinition output : definition.getOutputs())
		{
			stageInterface.getOutputPorts().add(createPort(output.getLabel(), output.getSchema()));
		}

		StageMetadata metadata = new StageMetadata();
		metadata.setName(definition.getName());
		// The dataflow name serves as both the stage name and the type name.
		metadata.setTypeName(definition.getName());
		// Only a dataflow of type Service is marked as a service; any other type is not.
		metadata.setService(definition.getType() == DataflowType.Service);
		metadata.setStageInterface(stageInterface);
		return metadata;
	}

	private static Port createPort(String label, Schema schema)
	{
		Port port = new Port();
		port.setName(label);
		// A missing schema becomes an empty one, so every port has a schema.
		port.setSchema(schema != null ? schema : new Schema());
		return port;
	}
}
