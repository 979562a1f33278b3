/*
 * Holds what input and output ports share: the channel that rows move through, the port id, and
 * the stage that owns the port. These are plain getters and setters with no checks. The stage
 * stays null until setStage is called, and the subclasses' proxy methods depend on it being set.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

public class ServerPortImpl implements ServerPort {

    private Channel channel;
    private String portId;
    private StageLifecycle stage;

    public ServerPortImpl(final Channel channel) {
        this.channel = channel;
    }

    @Override
    public String getPortId() {
        return this.portId;
    }

    @Override
    public void setPortId(final String portId) {
        this.portId = portId;
    }

    @Override
    public StageLifecycle getStage() {
        return this.stage;
    }

    @Override
    public void setStage(final StageLifecycle stage) {
        this.stage = stage;
    }

    public Channel getChannel() {
        return this.channel;
    }

    public void setChannel(final Channel channel) {
        this.channel = channel;
    }
}
