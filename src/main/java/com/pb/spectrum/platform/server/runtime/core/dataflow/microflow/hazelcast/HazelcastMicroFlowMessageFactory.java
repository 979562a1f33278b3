/*
 * Builds the senders and receivers that carry micro-flow requests and responses over Hazelcast
 * distributed queues, with one request queue and one response queue per correlation id. Each
 * create method looks up its queue by name through the injected instance, so a sender and a
 * receiver made with the same id share one queue, even across cluster members. The instance must
 * be set before any create call. The timeout goes to receivers and the time-to-live goes to
 * senders.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowMessageFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;

public class HazelcastMicroFlowMessageFactory implements MicroFlowMessageFactory {

	private static final String MICROFLOW_QUEUE_PREFIX = "MicroFlow.";
	private HazelcastInstance hz; // hz instance should be managed outside
	/**
	 * At zero or below, which is the default, receivers block until a message arrives instead of
	 * polling with a limit.
	 */
	private long timeoutInMillis = -1;
	/**
	 * At zero or below, senders offer without waiting for queue space.
	 */
	private long timeToLiveInMillis = -1;

	public void setHazelcastInstance(HazelcastInstance hz) {
		this.hz = hz;
	}

	public void setTimeoutInMillis(long value) {
		this.timeoutInMillis = value;
	}

	public void setTimeToLiveInMillis(long value) {
		this.timeToLiveInMillis = value;
	}

	@Override
	public MicroFlowRequestSender createRequestSender(String correlationId) {
		return new HazelcastRequestSender(getRequestQueue(correlationId), timeToLiveInMillis);
	}

	@Override
	public MicroFlowRequestReceiver createRequestReceiver(String correlationId) {
		return new HazelcastRequestReceiver(getRequestQueue(correlationId), timeoutInMillis);
	}

	@Override
	public MicroFlowResponseSender createResponseSender(String correlationId) {
		return new HazelcastResponseSender(getResponseQueue(correlationId), timeToLiveInMillis);
	}

	@Override
	public MicroFlowResponseReceiver createResponseReceiver(String correlationId) {
		return new HazelcastResponseReceiver(getResponseQueue(correlationId), timeoutInMillis);
	}

	private IQueue<MicroFlowRequest> getRequestQueue(String correlationId) {
		// For id "abc" this gives "MicroFlow.abc.request". getQueue returns the existing queue of
		// that name or creates it.
		return hz.getQueue(MICROFLOW_QUEUE_PREFIX + correlationId + ".request");
	}

	private IQueue<MicroFlowResponse> getResponseQueue(String correlationId) {
		return hz.getQueue(MICROFLOW_QUEUE_PREFIX + correlationId + ".response");
	}
}
