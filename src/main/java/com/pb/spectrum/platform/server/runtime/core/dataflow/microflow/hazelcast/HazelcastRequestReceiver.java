/*
 * Receives micro-flow requests from a correlation id's request queue. Waiting, null results and
 * queue destruction on close all come from the generic receiver.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.core.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;

public class HazelcastRequestReceiver extends HazelcastReceiver<MicroFlowRequest> implements MicroFlowRequestReceiver {

	HazelcastRequestReceiver(IQueue<MicroFlowRequest> queue, long timeout) {
		super(queue, timeout);
	}
}
