package com.pb.spectrum.example.stages;

import com.g1.dcg.platform.ChildDataflow;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;

import java.util.Collections;
import java.util.List;

/**
 * Runs its child dataflow (the stage definition's childDataflow) once per row, and writes the rows each call
 * returns with the field "call" set to the number of the call (1, 2, ...).
 */
@DataflowStage(name = "ExampleChildCaller")
public class ExampleChildCaller implements Stage
{
	@Override
	public void execute(StageContext context) throws StageException
	{
		ChildDataflow child = context.getInterface(ChildDataflow.class);
		// Present only when the stage definition has a child dataflow, so the stage fails before
		// reading any row.
		if (child == null)
		{
			throw new StageException("ExampleChildCaller needs a child dataflow");
		}
		int call = 0;
		DataMap row;
		while ((row = context.getInputPort(0).read()) != null)
		{
			call++;
			// Each row is sent alone, so one call corresponds to exactly one input row.
			List<DataMap> returned = child.execute(Collections.singletonList(row), null);
			for (DataMap result : returned)
			{
				// Every row from one call gets the same number; a call that returns no rows writes
				// nothing.
				result.put("call", String.valueOf(call));
				context.getOutputPort(0).write(result);
			}
		}
	}
}
