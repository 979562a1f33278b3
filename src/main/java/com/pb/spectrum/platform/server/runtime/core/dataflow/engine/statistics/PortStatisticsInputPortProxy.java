/*
 * Wraps an input port so each read is timed and counted in a PortStatisticsMonitor. readStart and
 * readFinish bracket the underlying read. A returned record counts as failed when its Status field
 * is "F" and as successful otherwise. A null read is taken as the end of input and marks the
 * monitor finished.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;

public class PortStatisticsInputPortProxy extends InputPortProxySupport {
    private PortStatisticsMonitor portStatisticsMonitor;

    public PortStatisticsInputPortProxy(PortStatisticsMonitor stats) {
        portStatisticsMonitor = stats;
    }

    @Override
    public DataMap read() {
        long startTimestamp = System.nanoTime();
        portStatisticsMonitor.readStart(startTimestamp);
        DataMap data = super.read();
        long finishTimestamp = System.nanoTime();
        portStatisticsMonitor.readFinish(finishTimestamp);
        if (data != null) {
            portStatisticsMonitor.incrementCount("F".equals(data.get("Status"))
                    ? IncrementState.Fail
                    : IncrementState.Success);
        } else {
            portStatisticsMonitor.finish();
        }
        return data;
    }
}
