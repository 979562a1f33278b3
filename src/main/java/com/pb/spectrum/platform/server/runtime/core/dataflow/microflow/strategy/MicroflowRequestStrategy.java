/*
 * Contract for the request side of a microflow: create an output for a request id, turn that
 * output into a serializable payload, apply a received request's payload to a process, and release
 * the resources held for one correlation id.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.io.Serializable;

public interface MicroflowRequestStrategy<P extends Serializable> {
	/**
	 * The returned output is what createRequestPayload later turns into the payload.
	 */
	public DataMapOutput createRequestOutput(MicroFlowIdentifier requestId) throws MicroFlowException;
	public P createRequestPayload(DataMapOutput output) throws MicroFlowException;
	public void handleRequest(MicroFlowRequest<P> request, MicroFlowProcess microFlowProcess) throws MicroFlowException;
	/**
	 * Called by MicroflowStrategy.cleanup, once the response side is paired with it.
	 */
	public void cleanup(String correlationId);
}
