package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

/**
 * The <code>IterationSync</code> class is a helper class for
 * the Input and Output Ports of an Iterated, i.e. Nested Dataflow
 * The role of this class is to signal that all data for a given
 * key has been sent to the embedded dataflow, so the output port
 * in the iterator can detect when a final close should occur.
 */
public class IterationSync {

    private boolean closeable;

    public IterationSync() {
        super();
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isCloseable() {
        return closeable;
    }
}
