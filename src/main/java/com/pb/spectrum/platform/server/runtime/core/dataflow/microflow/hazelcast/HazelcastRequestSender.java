/*
 * Sends micro-flow requests onto a correlation id's request queue. The time-to-live wait, null
 * skipping and queue destruction on close all come from the generic sender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.core.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;

public class HazelcastRequestSender extends HazelcastSender<MicroFlowRequest> implements MicroFlowRequestSender {

	HazelcastRequestSender(IQueue<MicroFlowRequest> queue, long timeToLive) {
		super(queue, timeToLive);
	}
}
