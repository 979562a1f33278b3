package com.pb.spectrum.example.stages;

import com.g1.dcg.platform.nested.NestedDataflow;
import com.g1.dcg.platform.nested.NestedDataflowFactory;
import com.g1.dcg.stage.Peekable;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.nested.NestedDataflowIteratorSettings;

/**
 * The nested dataflow iterator: runs the child dataflow of its stage definition once for each group of rows of its
 * iteration port (rows next to each other with the same values of the iteration fields, or each row alone).
 * The server gives a stage of this name a NestedDataflowFactory; the child dataflow's inputs and outputs are
 * labelled after the stage's ports.
 */
@DataflowStage(name = "nesteddataflowiterator", settingsClass = NestedDataflowIteratorSettings.class)
public class ExampleNestedDataflowIterator implements Stage
{
	@Override
	public void execute(StageContext context) throws StageException
	{
		NestedDataflowFactory factory = context.getInterface(NestedDataflowFactory.class);
		if (factory == null)
		{
			throw new StageException("nesteddataflowiterator needs a child dataflow");
		}
		// The child dataflow is wired to this stage's own ports and options, so it reads and
		// writes them directly.
		NestedDataflow nested = factory.create(context.getInputPorts(), context.getOutputPorts(),
				(NestedDataflowIteratorSettings) context.getSettings());
		Peekable iteration = nested.getIterationPort();
		// The loop ends only when the executions have used up the iteration port and peek finds no
		// row. Cancellation is checked between groups.
		while (iteration.peek() != null && !context.isCancelled())
		{
			nested.execute(context.getOptions());
		}
	}
}
