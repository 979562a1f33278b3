/*
 * Sends micro-flow responses onto a correlation id's response queue. The time-to-live wait, null
 * skipping and queue destruction on close all come from the generic sender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.core.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;

public class HazelcastResponseSender extends HazelcastSender<MicroFlowResponse> implements MicroFlowResponseSender {

	HazelcastResponseSender(IQueue<MicroFlowResponse> queue, long timeToLive) {
		super(queue, timeToLive);
	}
}
