package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.List;

/**
 * Dataflow node for subflow stages.
 */
public class SubflowDataflowNode extends AbstractDataflowNode {

    private List<OptionConverter> optionConverters;

    /**
     * Create a new subflow dataflow node.
     *
     * @param id the node id
     * @param stageName the stage name
     * @param stageLabel the instance label
     */
    public SubflowDataflowNode(String id, String stageName, String stageLabel) {
        super(id, stageName, stageLabel);
    }

    /**
     * Set the option converters for this node.
     */
    public void setOptionConverters(List<OptionConverter> optionConverters) {
        this.optionConverters = optionConverters;
    }

    /**
     * @return the option converters for this node
     */
    public List<OptionConverter> getOptionConverters() {
        return optionConverters;
    }

    @Override
    public String toString() {
        return "SubflowDataflowNode{" +
                "optionConverters=" + optionConverters +
                ", id='" + getId() + '\'' +
                ", stageName='" + getStageName() + '\'' +
                ", stageLabel='" + getStageLabel() + '\'' +
                ", inputChannelIds=" + getInputChannelIds() +
                ", outputChannelIds=" + getOutputChannelIds() +
                '}';
    }
}
