/*
 * Adapts an OutputPort to DataMapOutput by forwarding each written DataMap to the port and
 * counting how many were written.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

public class OutputPortDataMapOutputAdapter implements DataMapOutput {
    private OutputPort outputPort;
    private long totalRecords;

    public OutputPortDataMapOutputAdapter(OutputPort outputPort) {
        this.outputPort = outputPort;
    }

    @Override
    public void write(DataMap dataMap) {
        this.outputPort.write(dataMap);
        ++this.totalRecords;
    }

    /**
     * Does nothing: the port is not closed here, and the count remains readable afterwards.
     */
    @Override
    public void close() {
    }

    @Override
    public long getTotalRecords() {
        return this.totalRecords;
    }
}
