/*
 * A terminal channel that collects every record written to its single output port into a
 * caller-supplied collection, or into a new list when none is given. newOutputPort hands out the
 * same shared port each time and counts the calls. Each close decrements that count, and when it
 * reaches zero the collection is closed if it is Closeable. Writing null to the port means end of
 * stream and closes the channel. Reading with get is not supported.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SchemaCapable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CollectionSinkChannel extends ChannelSupport {

    private Collection<DataMap> data;
    private CollectionOutputPort outputPort;
    /**
     * Counts newOutputPort calls not yet matched by a close. For example, if two stages take the
     * port, the first close leaves 1, and the second reaches 0 and closes the data.
     */
    private AtomicInteger portCount = new AtomicInteger();

    public CollectionSinkChannel(String id, Collection<DataMap> data) {
        super(id);
        this.data = data != null ? data : new ArrayList<DataMap>();
        this.outputPort = new CollectionOutputPort();
    }

    @Override
    public ServerOutputPort newOutputPort() {
        // Every caller gets the same port instance; only this counter tells the callers apart.
        portCount.incrementAndGet();
        return outputPort;
    }

    @Override
    public List<ServerOutputPort> getOutputPorts() {
        List<ServerOutputPort> outputPorts = new ArrayList<ServerOutputPort>();
        outputPorts.add(outputPort);
        return Collections.unmodifiableList(outputPorts);
    }

    @Override
    public List<ServerInputPort> getInputPorts() {
        return Collections.emptyList();
    }

    @Override
    public DataMap get() throws InterruptedException {
        // Nothing can be read back through this channel; records only accumulate in the
        // collection.
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public boolean put(DataMap dataMap) throws InterruptedException {
        // Returns whatever the collection's add returns, so a Set that already holds an equal map
        // yields false.
        return data.add(dataMap);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void close() {
        // The superclass close runs on every call, even while other ports are still open.
        super.close();
        int remainingPorts = portCount.decrementAndGet();
        if (remainingPorts == 0 && (data instanceof Closeable)) {
            try {
                ((Closeable)data).close();
            } catch (IOException e) {
                // Close failures are rethrown unchecked because close declares no checked
                // exception.
                throw new RuntimeException(e);
            }
        }
    }

    // Transforms the data and writes a map.
    private void addData(DataMap dataMap) throws InterruptedException {
        // put stores the same map object that transformFields received.
        transformFields(dataMap);
        put(dataMap);
    }

    private class CollectionOutputPort implements ServerOutputPort, SchemaCapable {

        private Schema schema;

        private String portId;

        private StageLifecycle stage;

        @Override
        public void initialize() {
        }

        @Override
        public void close() {
            CollectionSinkChannel.this.close();
        }

        @Override
        public Channel getChannel() {
            return CollectionSinkChannel.this;
        }

        @Override
        public void addOutputPortProxy(int pos, OutputPortProxy proxy) {
            // Proxy changes go to the owning stage's context, so setStage must be called before
            // any of these four methods.
            getStage().getContext().addOutputPortProxy(pos, proxy);
        }

        @Override
        public void addOutputPortProxy(String id, OutputPortProxy proxy) {
            getStage().getContext().addOutputPortProxy(id, proxy);
        }

        @Override
        public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass) {
            getStage().getContext().removeOutputPortProxy(pos, proxyClass);
        }

        @Override
        public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass) {
            getStage().getContext().removeOutputPortProxy(id, proxyClass);
        }

        @Override
        public Schema getSchema() {
            return schema;
        }

        @Override
        public void setSchema(Schema schema) {
            this.schema = schema;
        }

        @Override
        public synchronized void write(DataMap data) {
            if (data == null) {
                close();
            } else {
                try {
                    addData(data);
                } catch (InterruptedException e) {
                    // An interrupt while storing drops that record and restores the thread's
                    // interrupt flag for the caller to see.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public boolean isConnected() {
            return outputPort != null;
        }

        @Override
        public String getPortId() {
            return portId;
        }

        @Override
        public StageLifecycle getStage() {
            return stage;
        }

        @Override
        public void setPortId(String id) {
            this.portId = id;
        }

        @Override
        public void setStage(StageLifecycle stage) {
            this.stage = stage;
        }
    }
}
