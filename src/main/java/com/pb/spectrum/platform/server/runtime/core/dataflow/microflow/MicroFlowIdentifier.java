/*
 * Immutable, serializable key naming one batch by flow, stage and batch index. The correlation id
 * is built from the flow and stage alone, so every batch of one stage shares the id that
 * MicroFlowMessageFactory uses to key that stage's channels.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;

/**
 * Identifies one batch (by its index) of a distributed stage of a flow.
 */
public class MicroFlowIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String flowId;
	private final String stageId;
	private final long index;

	public MicroFlowIdentifier(String flowId, String stageId, long index) {
		this.flowId = flowId;
		this.stageId = stageId;
		this.index = index;
	}

	public String getFlowId() {
		return flowId;
	}

	public String getStageId() {
		return stageId;
	}

	public long getIndex() {
		return index;
	}

	public String getCorrelationId() {
		return CorrelationIdFactory.create(flowId, stageId);
	}

	@Override
	public String toString() {
		return "MicroFlowIdentifier [flowId=" + flowId + ", stageId=" + stageId + ", index=" + index + "]";
	}
}
