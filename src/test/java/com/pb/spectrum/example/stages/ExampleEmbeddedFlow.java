package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;

/**
 * The embedded flow: a stage of this name stands for the child dataflow of its stage definition, which the server
 * inlines when it builds the dataflow (its inputs and outputs are labelled after the stage's ports). The stage
 * itself never runs.
 */
@DataflowStage(name = "embeddedflow", allowDynamicInputPorts = true, allowDynamicOutputPorts = true)
public class ExampleEmbeddedFlow implements Stage
{
	@Override
	public void execute(StageContext context) throws StageException
	{
		// Reaching this line means the flow was not inlined; failing here stops the stage from
		// quietly producing no rows.
		throw new StageException("An embedded flow is built into its dataflow and does not run as a stage");
	}
}
