/*
 * Holds a dataflow node's identity (id, stage name and label) and the ids of the channels that
 * feed into it and out of it, which callers add one at a time after construction.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.HashSet;
import java.util.Set;

public class AbstractDataflowNode implements DataflowNode {

    private String id;
    private String stageName;
    private String stageLabel;

    /**
     * Hash sets, so adding the same channel id twice keeps one entry, and iteration order is not
     * insertion order.
     */
    private Set<String> inputChannelIds = new HashSet<String>();
    private Set<String> outputChannelIds = new HashSet<String>();

    public AbstractDataflowNode(String id, String stageName, String stageLabel) {
        super();
        this.id = id;
        this.stageName = stageName;
        this.stageLabel = stageLabel;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    /**
     * Returns the field itself, so changes made through it are seen by this node.
     */
    public Set<String> getInputChannelIds() {
        return inputChannelIds;
    }

    public void addInputChannelId(String channelId) {
        inputChannelIds.add(channelId);
    }

    public Set<String> getOutputChannelIds() {
        return outputChannelIds;
    }

    public void addOutputChannelId(String channelId) {
        outputChannelIds.add(channelId);
    }
}
