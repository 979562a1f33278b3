/*
 * Wraps an output port so each write is timed and counted in a PortStatisticsMonitor, with
 * writeStart and writeFinish bracketing the underlying write. On the error port every record
 * counts as malformed; on other ports a record counts as failed when its Status field is "F" and
 * as successful otherwise. Closing the port marks the monitor finished before the underlying close
 * runs.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

public class PortStatisticsOutputPortProxy extends OutputPortProxySupport {
    private PortStatisticsMonitor portStatisticsMonitor;

    public PortStatisticsOutputPortProxy(PortStatisticsMonitor portStatisticsMonitor) {
        this.portStatisticsMonitor = portStatisticsMonitor;
    }

    @Override
    public void write(DataMap data) {
        long startTimestamp = System.nanoTime();
        portStatisticsMonitor.writeStart(startTimestamp);
        super.write(data);
        long finishTimestamp = System.nanoTime();
        portStatisticsMonitor.writeFinish(finishTimestamp);
        if (!portStatisticsMonitor.isErrorPort()) {
            portStatisticsMonitor.incrementCount("F".equals(data.get("Status"))
                    ? IncrementState.Fail
                    : IncrementState.Success);
        } else {
            portStatisticsMonitor.incrementCount(IncrementState.Malformed);
        }
    }

    @Override
    public void close() {
        portStatisticsMonitor.finish();
        super.close();
    }
}
