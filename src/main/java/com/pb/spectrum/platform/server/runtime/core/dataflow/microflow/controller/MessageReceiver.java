/*
 * Source of MicroFlowResponse messages. Each receive call yields a response or fails with
 * MicroFlowException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;

public interface MessageReceiver {
	MicroFlowResponse receive() throws MicroFlowException ;
}
