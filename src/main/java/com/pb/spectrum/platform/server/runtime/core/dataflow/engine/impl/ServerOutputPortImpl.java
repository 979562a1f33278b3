/*
 * Writes a stage's output rows into its channel. After close runs, the channel has been closed
 * once, and each later write throws AbortedException until initialize reopens the port. The schema
 * is never null, because setting null restores a shared empty schema. The proxy methods delegate
 * to the stage context.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;

/*
 * A implementation of the output port that is aware of stages.
 *
 * This implementation writes output data into the channel
 */
public class ServerOutputPortImpl extends ServerPortImpl implements ServerOutputPort {

    private static final Schema EMPTY_SCHEMA = new Schema();
    private Schema schema = EMPTY_SCHEMA;
    /**
     * Volatile so that a close made on one thread is seen by write calls on other threads.
     */
    private volatile boolean closed;

    public ServerOutputPortImpl(final Channel channel) {
        super(channel);
    }

    @Override
    public Schema getSchema() {
        return this.schema;
    }

    @Override
    public void setSchema(final Schema schema) {
        this.schema = schema == null ? EMPTY_SCHEMA : schema;
    }

    @Override
    public void initialize() {
        this.closed = false;
    }

    @Override
    public void close() {
        // The flag makes repeated close calls close the channel only once.
        if (!this.closed) {
            this.closed = true;
            getChannel().close();
        }
    }

    @Override
    public void addOutputPortProxy(final int pos, final OutputPortProxy proxy) {
        getStage().getContext().addOutputPortProxy(pos, proxy);
    }

    @Override
    public void addOutputPortProxy(final String id, final OutputPortProxy proxy) {
        getStage().getContext().addOutputPortProxy(id, proxy);
    }

    @Override
    public void removeOutputPortProxy(final int pos, final Class<? extends OutputPortProxy> proxyClass) {
        getStage().getContext().removeOutputPortProxy(pos, proxyClass);
    }

    @Override
    public void removeOutputPortProxy(final String id, final Class<? extends OutputPortProxy> proxyClass) {
        getStage().getContext().removeOutputPortProxy(id, proxyClass);
    }

    @Override
    public void write(final DataMap data) {
        if (this.closed) {
            // Writing after close aborts the caller instead of putting rows onto a closed channel.
            throw new AbortedException();
        }
        try {
            getChannel().put(data);
        } catch (InterruptedException e) {
            // On interrupt the row is not written; only the thread's interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }
}
