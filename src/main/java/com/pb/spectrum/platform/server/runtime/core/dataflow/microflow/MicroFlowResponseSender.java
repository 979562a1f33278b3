/*
 * Sender whose messages are MicroFlowResponse objects; it declares nothing further.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

public interface MicroFlowResponseSender extends MicroflowSender<MicroFlowResponse> {
}
