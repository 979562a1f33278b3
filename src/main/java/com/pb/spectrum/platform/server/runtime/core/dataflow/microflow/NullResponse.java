package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;

/**
 * Response sent for a request that a stopping runner drained without running it.
 */
public class NullResponse extends MicroFlowResponse<Serializable> {

	private static final long serialVersionUID = 1L;

	public NullResponse(MicroFlowRequestHeader requestHeader, MicroFlowResponseHeader responseHeader) {
		super(requestHeader, responseHeader, null);
	}
}
