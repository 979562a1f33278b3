package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

/**
 * Creates the request and response channels of a distributed stage, keyed by its correlation id.
 */
public interface MicroFlowMessageFactory {

	MicroFlowRequestSender createRequestSender(String correlationId);

	MicroFlowRequestReceiver createRequestReceiver(String correlationId);

	MicroFlowResponseSender createResponseSender(String correlationId);

	MicroFlowResponseReceiver createResponseReceiver(String correlationId);
}
