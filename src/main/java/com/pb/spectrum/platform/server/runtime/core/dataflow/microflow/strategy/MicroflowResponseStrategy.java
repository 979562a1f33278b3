/*
 * Contract for the response side of a microflow: prepare a process's outputs for a request, build
 * a normal or error payload from its results, and turn a received response into follow-up batch
 * requests. It also releases the state kept for a correlation id.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestHeader;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.BatchRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowOutput;

import java.io.Serializable;
import java.util.List;

public interface MicroflowResponseStrategy<P extends Serializable> {
	public void handleRequest(MicroFlowRequestHeader requestHeader, MicroFlowProcess microFlowProcess) throws MicroFlowException;
	/**
	 * The generate methods declare no checked exceptions, so failures surface as unchecked
	 * exceptions.
	 */
	public P generateResponsePayload(MicroFlowRequest request, List<MicroFlowOutput> outputs);
	public P generateErrorResponsePayload(MicroFlowRequest request);
	/**
	 * When throwExceptions is true, a response that carries an exception makes this call throw
	 * instead of returning batch requests; the base implementation names this parameter
	 * failOnException.
	 */
	public List<BatchRequest> handleResponse(MicroFlowResponse<P> response, boolean throwExceptions) throws MicroFlowException;
	public void cleanup(String correlationId);
}
