/*
 * Tracks per-stage statistics monitors for one dataflow run and rolls them up into
 * DataflowStatistics snapshots. Monitors registered through addStageStatisticsMonitor are grouped
 * by stage identifier, so several runtime instances of one stage merge into a single
 * StageStatistics. They are also wired into any aggregate monitors that the factory builds from
 * the node tree. start resets state and stamps both start timestamps. Cumulative snapshots measure
 * from the run start, while current snapshots measure from the previous current snapshot and then
 * advance that mark.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.DataflowNode;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.BranchNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataflowStatisticsMonitor {
    private static final Logger logger = LoggerFactory.getLogger(DataflowStatisticsMonitor.class);

    private String dataflowId;

    private String runMode;

    private boolean remote;

    private long cumulativeStartTimestamp;

    private long currentStartTimestamp;

    private boolean started = false;

    private boolean stopped = false;

    /**
     * Keyed by a stage identifier built from the stage's id, name and label; each list holds one
     * monitor per runtime instance of that stage.
     */
    private Map<StageIdentifier, List<StageStatisticsMonitor>> stageStatisticsMonitors;

    private boolean finalStatistics;

    private Map<String, Object> contextValues;

    /**
     * This initial map is replaced in the constructor by the map the factory builds from the root
     * node.
     */
    private Map<StageIdentifier, Set<AggregateStageStatisticsMonitor>> aggregateStageStatisticsMonitors = new HashMap<>();

    public DataflowStatisticsMonitor(String dataflowId, RunMode runMode, Map<String, Object> contextValues,
            BranchNode<DataflowNode> rootNode) {
        this.dataflowId = dataflowId;
        // A null run mode falls back to the batch mode's string form.
        this.runMode = (runMode != null) ? runMode.toString() : RunMode.BATCH.toString();
        this.contextValues = contextValues;
        stageStatisticsMonitors = new ConcurrentHashMap<>();
        aggregateStageStatisticsMonitors = AggregateStageStatisticsMonitorsFactory.instance().create(rootNode);
    }

    public String getUser() {
        // Returns null when no context map was supplied or it has no CurrentUser entry.
        return (contextValues != null) ? (String) contextValues.get("CurrentUser") : null;
    }

    public String getRunMode() {
        return runMode;
    }

    public void start(Map<String, Object> contextValues, String runMode, boolean isRemote) {
        logger.debug("Starting dataflow statistics monitor: {} - {} - {}", contextValues, runMode, isRemote);
        // clear runs first so flags, timestamps and per-stage counters from a prior run do not
        // leak into this one.
        clear();
        // Merges into the existing map, so the constructor must have received a non-null, mutable
        // map; values from earlier runs stay unless overwritten.
        this.contextValues.putAll(contextValues);
        this.runMode = runMode;
        this.remote = isRemote;
        // One nanoTime value seeds both marks, so the first current window matches the cumulative
        // one.
        long timestamp = System.nanoTime();
        cumulativeStartTimestamp = timestamp;
        currentStartTimestamp = timestamp;
        started = true;
    }

    /**
     * Only sets the flag; timestamps and monitors are left as they are.
     */
    public void finish() {
        stopped = true;
    }

    /**
     * The returned monitor is not registered; the caller must pass it to addStageStatisticsMonitor
     * for it to appear in snapshots.
     */
    public StageStatisticsMonitor createStatistics(StageIdentifier stageIdentifier) {
        return new StageStatisticsMonitor(stageIdentifier.getStageId(),
                stageIdentifier.getStageName(),
                stageIdentifier.getStageLabel());
    }

    void setFinalStatistics() {
        finalStatistics = true;
    }

    public boolean isRemote() {
        return remote;
    }

    /**
     * Resets the counters in every registered monitor but keeps them registered, so the same
     * stages are reported after the next start.
     */
    public void clear() {
        finalStatistics = false;
        stopped = false;
        runMode = null;
        remote = false;
        cumulativeStartTimestamp = 0;
        currentStartTimestamp = 0;
        stageStatisticsMonitors.values().forEach(v -> v.forEach(StageStatisticsMonitor::clear));
        aggregateStageStatisticsMonitors.values().forEach(monitors -> monitors.forEach(StageStatisticsMonitor::clear));
    }

    public void addStageStatisticsMonitor(StageStatisticsMonitor stats) {
        StageIdentifier stageIdentifier = new StageIdentifier(stats.getStageId(),
                stats.getStageName(),
                stats.getStageLabel());
        Set<AggregateStageStatisticsMonitor> aggregateMonitors = aggregateStageStatisticsMonitors.get(stageIdentifier);
        if (aggregateMonitors != null) {
            for (AggregateStageStatisticsMonitor aggregateMonitor : aggregateMonitors) {
                // For each aggregate covering this stage, a null result means the stage shares no
                // input port (or, below, no output channel) with that aggregate.
                PortStatisticsMonitor portStatisticsMonitor = aggregateMonitor.findSharedInputPort(stats);
                if (portStatisticsMonitor != null) {
                    aggregateMonitor.addInputPortStatisticsMonitor(portStatisticsMonitor);
                }
                portStatisticsMonitor = aggregateMonitor.findSharedOutputChannel(stats);
                if (portStatisticsMonitor != null) {
                    aggregateMonitor.addOutputPortStatisticsMonitor(portStatisticsMonitor);
                }
            }
        }
        // The list is created for the first instance of a stage, and later instances are appended
        // to it.
        stageStatisticsMonitors.computeIfAbsent(stageIdentifier, (id) -> new ArrayList<>()).add(stats);
    }

    /**
     * Does not move either start mark, so repeated calls report a growing window from the run
     * start to the given timestamp.
     */
    DataflowStatistics getCumulativeStatistics(long timestamp) {
        DataflowStatistics dataflowStatistics = new DataflowStatistics(dataflowId,
                cumulativeStartTimestamp,
                timestamp,
                started,
                stopped,
                runMode,
                remote,
                finalStatistics,
                contextValues);
        for (StageIdentifier identifier : stageStatisticsMonitors.keySet()) {
            StageStatistics stageStatistics = getCumulativeStatistics(timestamp,
                    identifier,
                    stageStatisticsMonitors.get(identifier));
            dataflowStatistics.addStageStatistics(stageStatistics);
        }

        // Each aggregate monitor contributes its own entry alongside the merged per-stage entries.
        aggregateStageStatisticsMonitors.values()
                .forEach(monitors -> monitors.forEach(stageStat -> dataflowStatistics.addStageStatistics(stageStat.getCumulativeStatistics(timestamp))));

        return dataflowStatistics;
    }

    DataflowStatistics getCurrentStatistics(long timestamp) {
        DataflowStatistics dataflowStatistics = new DataflowStatistics(dataflowId,
                currentStartTimestamp,
                timestamp,
                started,
                stopped,
                runMode,
                remote,
                finalStatistics,
                contextValues);
        for (StageIdentifier identifier : stageStatisticsMonitors.keySet()) {
            dataflowStatistics.addStageStatistics(getCurrentStatistics(timestamp,
                    identifier,
                    stageStatisticsMonitors.get(identifier)));
        }

        aggregateStageStatisticsMonitors.values()
                .forEach(monitors -> monitors.forEach(stageStat -> dataflowStatistics.addStageStatistics(stageStat.getCurrentStatistics(timestamp))));

        // Advances the mark so the next call covers only the interval since this one; after start
        // at 0, calls at 10 and 25 report windows 0–10 and 10–25.
        currentStartTimestamp = timestamp;
        return dataflowStatistics;
    }

    @Override
    public String toString() {
        return "DataflowStatisticsMonitor{" +
                "dataflowId='" + dataflowId + '\'' +
                ", runMode='" + runMode + '\'' +
                ", remote=" + remote +
                ", cumulativeStartTimestamp=" + cumulativeStartTimestamp +
                ", currentStartTimestamp=" + currentStartTimestamp +
                ", stageStatisticsMonitors=" + stageStatisticsMonitors +
                ", finalStatistics=" + finalStatistics +
                ", contextValues=" + contextValues +
                '}';
    }

    /**
     * The first instance's snapshot is the base, and each further instance is merged into it and
     * counted. For example, three instances give two merges and two increments. An empty list
     * yields null.
     */
    private StageStatistics getCumulativeStatistics(long timestamp,
            StageIdentifier identifier,
            List<StageStatisticsMonitor> stageStats) {
        StageStatistics cumulativeStatistics = null;
        if (stageStats.size() > 0) {
            cumulativeStatistics = stageStats.get(0).getCumulativeStatistics(timestamp);
        }
        for (int x = 1; x < stageStats.size(); x++) {
            cumulativeStatistics.merge(stageStats.get(x).getCumulativeStatistics(timestamp));
            cumulativeStatistics.incrementRuntimeInstances();
        }

        return cumulativeStatistics;
    }

    /**
     * Same merge as the cumulative version, but over each instance's current snapshot.
     */
    private StageStatistics getCurrentStatistics(long timestamp,
            StageIdentifier identifier,
            List<StageStatisticsMonitor> stageStats) {
        StageStatistics currentStatistics = null;
        if (stageStats.size() > 0) {
            currentStatistics = stageStats.get(0).getCurrentStatistics(timestamp);
        }
        for (int x = 1; x < stageStats.size(); x++) {
            currentStatistics.merge(stageStats.get(x).getCurrentStatistics(timestamp));
            currentStatistics.incrementRuntimeInstances();
        }

        return currentStatistics;
    }
}
