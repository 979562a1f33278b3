/*
 * Reads DataMaps one at a time from a Deserializer and closes itself when the deserializer signals
 * end of stream with EOFException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.io.EOFException;
import java.io.IOException;

/**
 * Implementation of a DataMapInput that simply wraps a Deserializer and delegates all calls for reading the next value
 * to that Deserializer.
 */
public class InputStreamDataMapInput
        implements DataMapInput {

    private Deserializer deserializer;
    private boolean closed = false;

    public InputStreamDataMapInput(Deserializer deserializer)
            throws IOException {
        this.deserializer = deserializer;
    }

    @Override
    public DataMap read()
            throws DataMapIOException {
        // Reading after close, including after the end-of-stream close below, throws
        // IllegalStateException, unchecked and not wrapped.
        if (closed) {
            throw new IllegalStateException("InputStreamDataMapInput is already closed");
        }
        Monitor monitor = MonitorFactory.start("InputStreamDataMapInput.read");
        try {
            // A null from the deserializer is returned as is, and the input stays open.
            return deserializer.next(DefaultDataMap.class);
        } catch (EOFException e) {
            close();
            return null;
        } catch (Exception e) {
            throw new DataMapIOException(e);
        } finally {
            monitor.stop();
        }
    }

    @Override
    public void close() {
        if (closed)
            return;
        try {
            // closed is set before the deserializer closes, so if that close throws, later calls
            // return at once and do not retry it.
            closed = true;
            deserializer.close();
        } catch (Exception e) {
            throw new DataMapIOException(e);
        }
    }
}
