/*
 * Sink for MicroFlowRequest messages. Each send call delivers one request or fails with
 * MicroFlowException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;

public interface MessageSender {
	
	void send(MicroFlowRequest request) throws MicroFlowException;
}
