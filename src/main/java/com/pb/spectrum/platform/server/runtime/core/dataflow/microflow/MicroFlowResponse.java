/*
 * Serializable outcome of one batch, pairing the request header it answers with a response header,
 * a payload and an optional exception; a null exception means the batch succeeded.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

import java.io.Serializable;

/**
 * The result of running one micro flow request; carries the exception when the batch failed.
 */
public class MicroFlowResponse<P extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MicroFlowRequestHeader requestHeader;
	private final MicroFlowResponseHeader responseHeader;
	private final P payload;
	private final MicroFlowException exception;

	/**
	 * Success form: delegates with a null throwable, so getException returns null.
	 */
	public MicroFlowResponse(MicroFlowRequestHeader requestHeader, MicroFlowResponseHeader responseHeader, P payload) {
		this(requestHeader, responseHeader, payload, null);
	}

	public MicroFlowResponse(MicroFlowRequestHeader requestHeader, MicroFlowResponseHeader responseHeader, P payload,
			Throwable throwable) {
		this.requestHeader = requestHeader;
		this.responseHeader = responseHeader;
		this.payload = payload;
		// Every failure becomes a MicroFlowException. Null stays null and a MicroFlowException is
		// kept as is, while anything else, say an IOException, is wrapped by new
		// MicroFlowException(throwable).
		if (throwable == null || throwable instanceof MicroFlowException) {
			this.exception = (MicroFlowException) throwable;
		} else {
			this.exception = new MicroFlowException(throwable);
		}
	}

	public MicroFlowRequestHeader getRequestHeader() {
		return requestHeader;
	}

	public MicroFlowResponseHeader getResponseHeader() {
		return responseHeader;
	}

	public P getPayload() {
		return payload;
	}

	public MicroFlowException getException() {
		return exception;
	}

	@Override
	public String toString() {
		// getClass().getSimpleName() makes subclasses such as NullResponse print their own name.
		return getClass().getSimpleName() + " [requestHeader=" + requestHeader + ", responseHeader=" + responseHeader
				+ ", payload=" + payload + ", exception=" + exception + "]";
	}
}
