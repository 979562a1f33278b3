package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;

/**
 * A batch of records sent to a micro flow runner; the payload depends on the strategy (file URLs or the records).
 */
public class MicroFlowRequest<P extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MicroFlowRequestHeader header;
	private final P payload;

	public MicroFlowRequest(MicroFlowRequestHeader header, P payload) {
		this.header = header;
		this.payload = payload;
	}

	public MicroFlowRequestHeader getHeader() {
		return header;
	}

	public P getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return "MicroFlowRequest [header=" + header + ", payload=" + payload + "]";
	}
}
