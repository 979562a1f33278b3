/*
 * Receiver whose messages are MicroFlowResponse objects; it declares nothing further.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

public interface MicroFlowResponseReceiver extends MicroflowReceiver<MicroFlowResponse> {
}
