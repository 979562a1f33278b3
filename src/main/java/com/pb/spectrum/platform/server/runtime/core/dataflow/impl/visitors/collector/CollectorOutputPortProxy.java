/*
 * Attached to each output port that feeds the collector stage. Every record written through it is
 * passed on to the proxy support. The next record is then read from the collector's input port and
 * written to the collector's first output port. Closing counts down the latch shared by all
 * proxies of the same collector.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.collector;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

public class CollectorOutputPortProxy extends OutputPortProxySupport {

    private InputPort inputPort;
    private ServerStageContext stageContext;
    private CountdownLatch latch;
    /**
     * Resolved lazily on first write. It is volatile so a value set by one writer thread is
     * visible to others.
     */
    private volatile OutputPort outputPort;

    CollectorOutputPortProxy(InputPort inputPort, ServerStageContext stageContext, CountdownLatch latch) {
        this.inputPort = inputPort;
        this.stageContext = stageContext;
        this.latch = latch;
    }

    @Override
    public void write(DataMap data) {
        super.write(data);
        // This relies on the record just passed downstream being available on the collector's
        // input port.
        DataMap newDataMap = inputPort.read();
        getOutputPort().write(newDataMap);
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            // The latch is counted down even if closing the proxy support throws, so a waiter
            // still sees this port finish.
            latch.countDown();
        }
    }

    private OutputPort getOutputPort() {
        if (outputPort == null) {
            outputPort = stageContext.getOutputPort(0);
        }
        return outputPort;
    }
}
