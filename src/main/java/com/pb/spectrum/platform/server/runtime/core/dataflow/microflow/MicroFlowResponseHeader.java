package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;

/**
 * Header of a micro flow response: the node that ran the batch, how long it took and how many records it produced.
 */
public class MicroFlowResponseHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String runtimeAgentId;
	private long executionTime;
	private long responseBatchSize;

	public MicroFlowResponseHeader(String runtimeAgentId) {
		this.runtimeAgentId = runtimeAgentId;
	}

	public String getRuntimeAgentId() {
		return runtimeAgentId;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public long getResponseBatchSize() {
		return responseBatchSize;
	}

	public void setResponseBatchSize(long responseBatchSize) {
		this.responseBatchSize = responseBatchSize;
	}

	@Override
	public String toString() {
		return "MicroFlowResponseHeader [runtimeAgentId=" + runtimeAgentId + ", executionTime=" + executionTime
				+ ", responseBatchSize=" + responseBatchSize + "]";
	}
}
