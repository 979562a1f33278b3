package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import java.util.Set;

/**
 * Statistics monitor which computes monitor statistics of stages which are parallelized.
 * <p>
 * Any component stages by default report it's own stage statistics only. When a component stage is
 * parallelized, it becomes difficult to map the individual stage statistics back to the original component stage
 * monitor. This monitor addresses this problem by aggregating stage statistics originating from a
 * single component stage.
 * </p>
 */
public class AggregateStageStatisticsMonitor extends StageStatisticsMonitor {

    // Set of input channel ids for the statistics source node.
    private Set<String> inputChannelIds;

    // Set of output channel ids for the statistics source node.
    private Set<String> outputChannelIds;

    AggregateStageStatisticsMonitor(String id, String name, String label, Set<String> inputChannelIds,
                                    Set<String> outputChannelIds) {
        super(id, name, label);
        this.inputChannelIds = inputChannelIds;
        this.outputChannelIds = outputChannelIds;
    }

    PortStatisticsMonitor findSharedInputPort(StageStatisticsMonitor stageStatisticsMonitor) {
        for (PortStatisticsMonitor portStatisticsMonitor : stageStatisticsMonitor.getInputPortStatisticsMonitors()) {
            if (inputChannelIds.contains(portStatisticsMonitor.getChannelId())) {
                return portStatisticsMonitor;
            }
        }
        return null;
    }

    PortStatisticsMonitor findSharedOutputChannel(StageStatisticsMonitor stageStatisticsMonitor) {
        for (PortStatisticsMonitor portStatisticsMonitor : stageStatisticsMonitor.getOutputPortStatisticsMonitors()) {
            if (outputChannelIds.contains(portStatisticsMonitor.getChannelId())) {
                return portStatisticsMonitor;
            }
        }
        return null;
    }
}
