/*
 * Template base for response strategies, using the same pattern: public methods call abstract do
 * hooks and convert failures into MicroFlowException. handleRequest attaches a freshly created
 * DataMapOutput to each process output. The generate methods build the normal or error payload.
 * handleResponse routes a received response to the normal or error hook, or throws its exception,
 * and returns any follow-up BatchRequests. runtimeAgentId is injected and exposed to subclasses
 * only through getRuntimeAgentId.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestHeader;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.NullResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.BatchRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public abstract class AbstractMicroflowResponseStrategy<P extends Serializable> implements MicroflowResponseStrategy<P> {

	/**
	 * Injected through the setter and only read by subclasses through getRuntimeAgentId.
	 */
	private String runtimeAgentId;
	
	public void setRuntimeAgentId(String runtimeAgentId) {
		this.runtimeAgentId = runtimeAgentId;
	}

	protected abstract DataMapOutput doCreateDataMapOutput(MicroFlowRequestHeader requestHeader, long index) throws Exception;
	
	protected abstract P doGenerateResponsePayload(MicroFlowRequest request, List<MicroFlowOutput> outputs) throws Exception;
	
	protected abstract P doGenerateErrorResponsePayload(MicroFlowRequest request) throws Exception;
	
	protected abstract List<BatchRequest> doHandleResponse(MicroFlowResponse<P> response) throws Exception;

	protected abstract List<BatchRequest> doHandleErrorResponse(MicroFlowResponse<P> response) throws Exception;
	
	@Override
	public void handleRequest(MicroFlowRequestHeader requestHeader, MicroFlowProcess microFlowProcess) throws MicroFlowException {
		try {
			// Outputs are numbered in the order getOutputs returns them; for example, three
			// outputs get indices 0, 1 and 2.
			long index = 0;
			for (MicroFlowOutput output : microFlowProcess.getOutputs()) {
				output.setDataMapOutput(doCreateDataMapOutput(requestHeader, index++));
			}
		} catch (MicroFlowException e) {
			throw e;
		} catch (Exception e) {
			throw new MicroFlowException(e);
		}
	}
	
	/**
	 * Has no throws clause, which compiles only because MicroFlowException is unchecked.
	 */
	@Override
	public P generateResponsePayload(MicroFlowRequest request, List<MicroFlowOutput> outputs) {
		try {
			return doGenerateResponsePayload(request, outputs);
		} catch (MicroFlowException e) {
			throw e;
		} catch (Exception e) {
			throw new MicroFlowException(e);
		}
	}
	
	@Override
	public P generateErrorResponsePayload(MicroFlowRequest request) {
		try {
			return doGenerateErrorResponsePayload(request);
		} catch (MicroFlowException e) {
			throw e;
		} catch (Exception e) {
			throw new MicroFlowException(e);
		}
	}
	
	@Override
	public List<BatchRequest> handleResponse(MicroFlowResponse<P> response, boolean failOnException) throws MicroFlowException {
		try {
			// Checked first, so with failOnException true any response carrying an exception
			// throws, even a NullResponse. A MicroFlowException propagates unchanged; another
			// Exception is wrapped.
			if (failOnException && (response.getException() != null)) {
				throw response.getException();
			} else if (response instanceof NullResponse) {
				// With failOnException false, a NullResponse yields this immutable empty list
				// whether or not it holds an exception.
				return Collections.EMPTY_LIST;
			} else if (response.getException() != null) {
				// Only reached for a non-null response that carries an exception while
				// failOnException is false.
				return doHandleErrorResponse(response);
			} else {
				return doHandleResponse(response);
			}
		} catch (MicroFlowException e) {
			throw e;
		} catch (Exception e) {
			throw new MicroFlowException(e);
		}
	}

	/**
	 * No-op by default; subclasses that keep per-correlation state override it.
	 */
	@Override
	public void cleanup(String correlationId) {
	}

	protected String getRuntimeAgentId() {
		return runtimeAgentId;
	}
}
