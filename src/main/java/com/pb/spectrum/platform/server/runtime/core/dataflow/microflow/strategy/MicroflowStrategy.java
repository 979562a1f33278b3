/*
 * Pairs one request strategy with one response strategy and cleans up both for a correlation id.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy;

public class MicroflowStrategy {
	private MicroflowRequestStrategy requestStrategy;
	private MicroflowResponseStrategy responseStrategy;
	
	public MicroflowStrategy(MicroflowRequestStrategy requestStrategy, MicroflowResponseStrategy responseStrategy) {
		this.requestStrategy = requestStrategy;
		this.responseStrategy = responseStrategy;
	}
	
	public MicroflowRequestStrategy getRequestStrategy() {
		return requestStrategy;
	}
	
	public MicroflowResponseStrategy getResponseStrategy() {
		return responseStrategy;
	}
	
	/**
	 * Either strategy may be null and is then skipped. The request side is cleaned first, so an
	 * exception there stops the response cleanup.
	 */
	public void cleanup(String correlationId) {
		if (requestStrategy != null) {
			requestStrategy.cleanup(correlationId);
		}
		if (responseStrategy != null) {
			responseStrategy.cleanup(correlationId);
		}
	}
}
