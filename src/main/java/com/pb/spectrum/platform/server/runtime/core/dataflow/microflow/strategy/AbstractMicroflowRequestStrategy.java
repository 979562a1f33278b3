/*
 * Template base for request strategies. Each public method delegates to an abstract do hook that a
 * subclass supplies. A MicroFlowException from a hook is rethrown unchanged; any other Exception
 * is wrapped in a new MicroFlowException. The flow is: createRequestOutput builds the output at
 * index 0, createRequestPayload turns that output into the serializable payload P, and
 * handleRequest feeds a DataMapInput built from the payload into the process's first input.
 * Subclasses must also implement cleanup.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.io.Serializable;

public abstract class AbstractMicroflowRequestStrategy<P extends Serializable> implements MicroflowRequestStrategy<P> {

	/**
	 * The index is an output position; this class only passes 0.
	 */
	protected abstract DataMapOutput doCreateDataMapOutput(MicroFlowIdentifier requestId, long index) throws Exception;

	protected abstract P doCreateRequestPayload(DataMapOutput dataMapOutput) throws Exception;

	protected abstract DataMapInput doCreateDataMapInput(P payload) throws Exception;

	@Override
	public DataMapOutput createRequestOutput(MicroFlowIdentifier requestId)	throws MicroFlowException {
		try {
			return doCreateDataMapOutput(requestId, 0);
		} catch (MicroFlowException e) {
			throw e;
		} catch (Exception e) {
			throw new MicroFlowException(e);
		}
	}

	@Override
	public P createRequestPayload(DataMapOutput dataMapOutput) throws MicroFlowException {
		try {
			return doCreateRequestPayload(dataMapOutput);
		} catch (MicroFlowException e) {
			throw e;
		} catch (Exception e) {
			throw new MicroFlowException(e);
		}
	}

	@Override
	public void handleRequest(MicroFlowRequest<P> request, MicroFlowProcess microFlowProcess) throws MicroFlowException {
		try {
			// Assumes the process has at least one input and that the first is a MicroFlowInput.
			// Otherwise the lookup or cast fails, and the failure is wrapped as a
			// MicroFlowException.
			MicroFlowInput input = (MicroFlowInput) microFlowProcess.getInputs().get(0);
			input.setDataMapInput(doCreateDataMapInput(request.getPayload()));
		} catch (MicroFlowException e) {
			throw e;
		} catch (Exception e) {
			throw new MicroFlowException(e);
		}
	}
}
