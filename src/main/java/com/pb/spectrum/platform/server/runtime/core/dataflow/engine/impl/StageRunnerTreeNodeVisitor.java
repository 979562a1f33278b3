/*
 * Collects the stage runners of every StageDataflowNode the tree walk visits into one list, in
 * visit order, ignoring other node types; getData returns that same growing list.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNodeVisitor;

import java.util.ArrayList;
import java.util.List;

public class StageRunnerTreeNodeVisitor implements TreeNodeVisitor<DataflowNode, List<StageRunner>> {

	private List<StageRunner> runners = new ArrayList<StageRunner>();


	public void visit(DataflowNode dfNode) {
		if(dfNode instanceof StageDataflowNode)
		{
			runners.addAll(((StageDataflowNode) dfNode).getStages());
		}

	}

	public List<StageRunner> getData() {
		return runners;
	}
}
