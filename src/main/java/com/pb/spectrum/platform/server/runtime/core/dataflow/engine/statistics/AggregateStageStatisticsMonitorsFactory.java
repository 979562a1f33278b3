/*
 * Walks a tree of dataflow nodes and maps each leaf stage to the monitors of every subflow that
 * encloses it, so a leaf's statistics can be rolled up into each enclosing component stage. create
 * visits each branch child of the root. addChildStageMonitors then recurses depth-first, pushing a
 * monitor for the current subflow onto a stack shared down the recursion and popping it on return.
 * As a result, the stack always holds exactly the chain of enclosing subflows. Each leaf
 * identifier carries a dotted label path built from those subflow labels.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.AbstractDataflowNode;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.DataflowNode;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.SubflowDataflowNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.BranchNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a map of {@link AggregateStageStatisticsMonitor} for every component stage that is parallelized.
 * <p>
 * Any component stages by default report it's own stage statistics only. When a component stage is
 * parallelized, it becomes difficult to map the individual stage statistics back to the original component stage
 * monitor. This factory creates a map which maps a list of monitors(which should be aggregated) to the component stage
 * id.
 * </p>
 */
public class AggregateStageStatisticsMonitorsFactory {

    private static final Logger logger = LoggerFactory.getLogger(AggregateStageStatisticsMonitorsFactory.class);

    /**
     * A single shared instance that holds no per-call state; all working state lives in the map
     * and the stack passed through create.
     */
    private static final AggregateStageStatisticsMonitorsFactory converter = new AggregateStageStatisticsMonitorsFactory();
    private static final String PERIOD = ".";

    /**
     * Singleton.
     */
    public static AggregateStageStatisticsMonitorsFactory instance() {
        return converter;
    }

    public Map<StageIdentifier, Set<AggregateStageStatisticsMonitor>> create(BranchNode<DataflowNode> rootNode) {
        Map<StageIdentifier, Set<AggregateStageStatisticsMonitor>> aggregateStageStatisticsMOnitorMap = new HashMap<>();

        // Leaf children of the root get no entry because no subflow encloses them; each top-level
        // branch starts with an empty stack and an empty namespace.
        rootNode.getChildren().stream().filter(node -> node instanceof BranchNode).forEach(node ->
                addChildStageMonitors((BranchNode<DataflowNode>) node, aggregateStageStatisticsMOnitorMap,
                        new Stack<>(), ""));

        return aggregateStageStatisticsMOnitorMap;
    }

    private void addChildStageMonitors(BranchNode<DataflowNode> branchNode,
                                       Map<StageIdentifier, Set<AggregateStageStatisticsMonitor>> aggregateStagesMap,
                                       Stack<AggregateStageStatisticsMonitor> aggregateStageStatistics, String namespace) {

        // Assumes every branch node carries a SubflowDataflowNode; any other data type causes a
        // ClassCastException here.
        SubflowDataflowNode subflowDataflowNode = (SubflowDataflowNode)branchNode.getData();
        // Example: namespace "A" with subflow label "B" gives "A.B"; at top level the empty
        // namespace gives just "B", with no leading period.
        String prefixedNamespace = (!namespace.isEmpty())?namespace+PERIOD+subflowDataflowNode.getStageLabel() :
                subflowDataflowNode.getStageLabel();
        AggregateStageStatisticsMonitor aggregateStageStatisticsMonitor = new AggregateStageStatisticsMonitor(
                subflowDataflowNode.getId(), subflowDataflowNode.getStageName(), subflowDataflowNode.getStageLabel(),
                subflowDataflowNode.getInputChannelIds(), subflowDataflowNode.getOutputChannelIds());

        aggregateStageStatistics.push(aggregateStageStatisticsMonitor);
        branchNode.getChildren().forEach(node -> {
            if (node instanceof BranchNode) {
                addChildStageMonitors((BranchNode)node, aggregateStagesMap, aggregateStageStatistics, prefixedNamespace);
            } else {
                AbstractDataflowNode stageNode = (AbstractDataflowNode)node.getData();
                // A leaf labelled "S" under subflows "A" and then "B" gets the label "A.B.S".
                StageIdentifier identifier = new StageIdentifier(stageNode.getId(), stageNode.getStageName(),
                        prefixedNamespace + PERIOD + stageNode.getStageLabel());
                logger.debug("Mapping leaf stage to aggregate stage: {} -> {}", identifier, aggregateStageStatistics);
                // Adds every monitor on the stack, from the outermost subflow to the innermost;
                // computeIfAbsent merges into an existing set when the same identifier appears
                // again instead of replacing it.
                aggregateStagesMap.computeIfAbsent(identifier, k -> new HashSet<>()).addAll(aggregateStageStatistics);
            }
        });
        // Balances the push above so that sibling subtrees visited next do not inherit this
        // subflow's monitor.
        aggregateStageStatistics.pop();
    }
}
