/*
 * Writes DataMaps one at a time through a Serializer and counts how many were written.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.io.IOException;

/**
 * Implementation of a DataMapOutput that simply wraps a Serializer and delegates all calls for writing the next value
 * to that Serializer.
 */
public class OutputStreamDataMapOutput
        implements DataMapOutput {

    private Serializer serializer;
    private boolean closed;
    /**
     * Counts only writes whose serialize call returned normally; a failed write leaves it
     * unchanged.
     */
    private long count;

    public OutputStreamDataMapOutput(Serializer serializer)
            throws IOException {
        this.serializer = serializer;
    }

    @Override
    public void write(DataMap dataMap)
            throws DataMapIOException {
        // Writing after close throws IllegalStateException, unchecked and not wrapped.
        if (closed) {
            throw new IllegalStateException("OutputStreamDataMapWriter is already closed");
        }

        Monitor monitor = MonitorFactory.start("OutputStreamDataMapOutput.write");
        try {
            serializer.serialize(dataMap);
            count++;
        } catch (Exception e) {
            // Any serializer failure is wrapped in DataMapIOException, and the output stays open.
            throw new DataMapIOException(e);
        } finally {
            monitor.stop();
        }
    }

    @Override
    public void close()
            throws DataMapIOException {

        // close does not check closed, so each call closes the serializer again; closed is set
        // first, so writes are refused even when that close throws.
        try {
            closed = true;
            serializer.close();
        } catch (Exception e) {
            throw new DataMapIOException(e);
        }
    }

    @Override
    public long getTotalRecords()
    {
        return count;
    }

}
