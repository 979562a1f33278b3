/*
 * Receives micro-flow responses from a correlation id's response queue. Waiting, null results and
 * queue destruction on close all come from the generic receiver.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.core.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;

public class HazelcastResponseReceiver extends HazelcastReceiver<MicroFlowResponse> implements MicroFlowResponseReceiver {

	HazelcastResponseReceiver(IQueue<MicroFlowResponse> queue, long timeout) {
		super(queue, timeout);
	}
}
