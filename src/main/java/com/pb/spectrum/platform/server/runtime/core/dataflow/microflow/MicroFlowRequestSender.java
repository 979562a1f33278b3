/*
 * Sender whose messages are MicroFlowRequest objects; it declares nothing further.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

public interface MicroFlowRequestSender extends MicroflowSender<MicroFlowRequest> {
}
