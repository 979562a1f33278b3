package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input which reads DataMaps from BatchRequests from a queue.
 *
 */
public class BatchedDataMapInput implements DataMapInput, BatchRequestOutput {
	// slf4j Logger instance
	private static final Logger logger = LoggerFactory.getLogger(BatchedDataMapInput.class);

	// State variable to store if we have been open or closed
	private volatile boolean initialized = false;
	private volatile boolean closed = false;

	// Input delegate to the current BatchRequest being handled.
	private DataMapInput currentDataMapInput;

	// Queue responsible for getting BatchRequests.
	private BlockingQueue<BatchRequest> queue;
	
	/**
	 * Instantiates a new BatchedDataMapInput, given a queue to take BatchRequests from.
	 * 
	 * @param queue Queue to receive BatchRequests from.
	 */
	BatchedDataMapInput(BlockingQueue<BatchRequest> queue) {
		this.queue = queue;
	}

	public void add(BatchRequest batchRequest) {
		if (batchRequest != null) queue.add(batchRequest);
		else queue.add(BatchRequest.END_REQUEST);
	}

	@Override
	public DataMap read() {
		try {
			if (currentDataMapInput == null && !initialized) {
				boolean hasData = openNextDataMapInput();
				initialized = true;
				if (!hasData) {
					close();
					return null;
				}
			}

			DataMap dataMap = currentDataMapInput.read();
			if (dataMap == null) {
				// If we hit the end of the input, move onto the next one
				do {
					if (!openNextDataMapInput()) {
						close();
						return null;
					}
					dataMap = currentDataMapInput.read();

				} while (dataMap == null);
				return dataMap;
			} else {
				return dataMap;
			}

		} 
		catch (InterruptedException | IOException e) {
			throw new DataflowRuntimeException(e);
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		logger.debug("Closing");
		closed = true;
		if (currentDataMapInput != null) currentDataMapInput.close();
	}
	
	//--------------------------------------------------------------------------
	// Private methods
	//--------------------------------------------------------------------------

	/**
	 * Opens the next BatchRequest.  Waits for a BatchRequest if none are available.
	 * 
	 * @throws InterruptedException
	 * @throws IOException If the {@link DataMapInput} cannot be closed.
	 */
	private boolean openNextDataMapInput() throws InterruptedException, IOException {
		Monitor monitor = MonitorFactory.start("BatchedDataMapInput.openNextDataMapInput");
		if (currentDataMapInput != null) currentDataMapInput.close();
		logger.debug("Waiting for request");
		Monitor queueMonitor = MonitorFactory.start("BatchedDataMapInput.openNextDataMapInput.take");
		BatchRequest batchRequest = queue.take();
		queueMonitor.stop();
		logger.debug("Waited for request: {}", batchRequest);
		// If we get the magic value END_REQUEST, stop waiting.  There is no more data to process.
		if (batchRequest.equals(BatchRequest.END_REQUEST)) return false;
		else {
			logger.debug("Handling batch for request #{}", batchRequest.getIndex());
			currentDataMapInput = batchRequest.getInput();
			if (batchRequest.getAugmentedData() != null) 
				currentDataMapInput = new AugmentingDataMapInput(currentDataMapInput, batchRequest.getAugmentedData());
		}
		monitor.stop();
		return true;
	}
}
