package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job executor for processing microflow requests.
 *
 */
public class MicroFlowExecutor {
	// slf4j Logger instance
	private static final Logger logger = LoggerFactory.getLogger(MicroFlowExecutor.class);

	// MicroFlowRequestSender used to send each DataMapBatch to the appropriate server to process.
	private MicroFlowRequestSender messageSender;

	// MicroFlowResponseReceiver used to receive Messages from the appropriate server.
	private MicroFlowResponseReceiver messageReceiver;

	// Volatile flag to indicate when sending is complete
	private volatile boolean sendingComplete = false;

	// Atomic count of the requests that we've sent
	private AtomicLong count = new AtomicLong(0);

	/**
	 * Constructor
	 * @param messageSender Sender for DataMapBatchRequests.
	 * @param messageReceiver Receiver for DataMapBatchResponses.
	 */
	public MicroFlowExecutor(MicroFlowRequestSender messageSender, MicroFlowResponseReceiver messageReceiver) {
		this.messageSender = messageSender;
		this.messageReceiver = messageReceiver;
	}

	/**
	 * Submits a MicroFlowRequest to the MicroFlow Server.
	 * @param microFlowRequest Request to send to the MicroFlow Server.
	 */
	public void submit(MicroFlowRequest microFlowRequest) {
		if (sendingComplete)
			throw new IllegalStateException("Sending is complete");
		logger.trace("Submitting microFlowRequest: {}", microFlowRequest);
		messageSender.send(microFlowRequest);
		long currentCount = count.incrementAndGet();
		logger.debug("Submitted microFlowRequest(count={}): {}", currentCount, microFlowRequest);
	}

	/**
	 * Receives a MicroFlowResponse from the server.
	 * @return MicroFlowResponse received from the MicroFlowServer.
	 */
	public MicroFlowResponse receive() {
		// Decrement the outstanding count.  If sending is complete and nothing was outstanding, there is no more waiting to do
		long currentCount = count.decrementAndGet();
		if (sendingComplete && currentCount < 0) return null;
		MicroFlowResponse microFlowResponse = (MicroFlowResponse) messageReceiver.receive();
		logger.debug("Received microFlowResponse(count={}): {}", currentCount, microFlowResponse);
		return microFlowResponse;
	}


	/**
	 * Indicates that all the requests have been submitted.
	 * Once it has been called, submit shouldn't be called anymore.
	 */
	public void sendingComplete() {
		logger.debug("Sending complete");
		this.sendingComplete = true;
	}

	/**
	 * Closes the request executor.
	 */
	public void close() {
		// Close off the sender
		if (this.messageSender instanceof Closeable) {
			try { ((Closeable) this.messageSender).close(); } 
			catch (Exception e) { logger.warn("Error closing message sender", e); }
		}

		// Close off the receiver
		if (this.messageReceiver instanceof Closeable) {
			try { ((Closeable) this.messageReceiver).close(); } 
			catch (Exception e) { logger.warn("Error closing message receiver", e); }
		}
	}
}
