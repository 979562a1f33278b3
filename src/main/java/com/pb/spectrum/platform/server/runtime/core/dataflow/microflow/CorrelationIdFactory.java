package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

/**
 * Builds the id that ties together the queues, files and runners of one distributed stage of one flow.
 */
public final class CorrelationIdFactory {

	private CorrelationIdFactory() {
	}

	public static String create(String flowId, String stageId) {
		return flowId + "_" + stageId;
	}
}
