/*
 * Dataflow node that holds the stage runners for one stage, keeping its own copy of the given list
 * so later changes to the caller's list don't affect it; a null list becomes empty.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.ArrayList;
import java.util.List;

public class StageDataflowNode extends AbstractDataflowNode
{
	private List<StageRunner> stages;

	public StageDataflowNode(String id, String stageName, String stageLabel, List<StageRunner> runners)
	{
		super(id, stageName, stageLabel);
		setStages(runners);
	}

	public List<StageRunner> getStages()
	{
		return stages;
	}

	private void setStages(List<StageRunner> runners)
	{
		stages = new ArrayList<StageRunner>();
		if (runners != null)
		{
			stages.addAll(runners);
		}
	}

}
