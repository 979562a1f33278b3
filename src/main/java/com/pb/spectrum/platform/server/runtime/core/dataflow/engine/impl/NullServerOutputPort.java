/*
 * Output port with no channel and nothing downstream. Writes are logged at debug level and then
 * dropped, isConnected is false, getChannel and getSchema return null, and proxy add and remove
 * calls are ignored. Only the port id and the source stage are kept, and callers that set them get
 * them back unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An output port that isn't connected to anything;
 * written data is only logged.
 */
public class NullServerOutputPort implements ServerOutputPort {
    private static final Log log = LogFactory
            .getLog(NullServerOutputPort.class);

    private String portId;
    /**
     * Set only by setStage and null until then.
     */
    private StageLifecycle sourceStage;


    public NullServerOutputPort(String portId) {
        this.portId = portId;
    }

    @Override
    public String getPortId() {
        return portId;
    }

    @Override
    public void setPortId(String id) {
        this.portId = id;
    }

    @Override
    public Schema getSchema() {
        // if no stage, then using schema action is irrelevant.
        return null;
    }

    @Override
    public void setSchema(Schema schema) {
        // if no stage, then setting schema is irrelevant.
    }

    @Override
    public StageLifecycle getStage() {
        return this.sourceStage;
    }

    @Override
    public void setStage(StageLifecycle source) {
        this.sourceStage = source;
    }


    @Override
    public void initialize() {
        // The level check avoids building the log call when tracing is off. initialize and close
        // have no other effect, so they may be called any number of times and in any order.
        if (log.isTraceEnabled()) {
            log.trace("init() called");
        }
    }

    @Override
    public void close() {
        if (log.isTraceEnabled()) {
            log.trace("close() called");
        }

    }

    @Override
    public Channel getChannel() {
        return null;
    }

    /**
     * The proxy methods are no-ops, so a proxy "added" here is never linked in and never sees
     * writes.
     */
    @Override
    public void addOutputPortProxy(int pos, OutputPortProxy proxy) {
    }

    @Override
    public void addOutputPortProxy(String id, OutputPortProxy proxy) {
    }

    @Override
    public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass) {
    }

    @Override
    public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass) {
    }

    @Override
    public void write(DataMap data) {
        if (log.isDebugEnabled()) {
            // The data map is turned into a string only when debug logging is enabled.
            log.debug("write called: " + data);
        }
    }

    @Override
    public boolean isConnected() {
        // Reports false even after a stage is set, since this port never has a channel.
        return false;
    }
}
