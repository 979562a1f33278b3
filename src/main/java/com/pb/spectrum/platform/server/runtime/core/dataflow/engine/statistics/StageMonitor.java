/*
 * Performance monitor for one stage, notified through start by port monitors when their port first
 * reads or writes.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.g1.dcg.stage.performance.PerformanceMonitor;

public interface StageMonitor extends PerformanceMonitor {
    public String getStageName();

    public boolean isTerminatingStage();

    void start(PortStatisticsMonitor monitor);
}
