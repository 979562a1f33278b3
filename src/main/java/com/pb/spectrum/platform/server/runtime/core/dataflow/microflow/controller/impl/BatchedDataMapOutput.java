package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestHeader;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.MicroflowRequestStrategy;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output for DataMaps which batch the DataMaps and submit each
 * batch as a MicroFlowRequest to a MicroFlowExecutor.
 *
 */
public class BatchedDataMapOutput implements DataMapOutput {
	// slf4j Logger instance
	private static final Logger logger = LoggerFactory.getLogger(BatchedDataMapOutput.class);

	// Pointer to the current batch index
	private int groupCount = 0;

	// Minimum number of records in a batch.
	private int batchSize;

	// Grouping field to group output.
	private String groupFieldName;

	// MicroFlowExecutor used to executor records.
	private MicroFlowExecutor microFlowExecutor;

	// Boolean indicating if we are presently closed.
	private boolean closed = false;

	// Number of records in the current batch
	private long count;

	// How many records we have written in total
	private long totalRecords;

	// Record index at which the current batch started
	private long groupStartRecord;

	// Grouping value of the DataMap last written.
	private Object currentGroupValue;

	// Output used to push out DataMaps.
	private DataMapOutput dataMapOutput;

	// Messaging strategy used to send Requests.
	private MicroflowRequestStrategy microflowRequestStrategy;

	// Identifier objects for resetting the request.
	private String flowId;
	private String stageId;

	/**
	 * Instantiates a new BatchedDataMapOutput.
	 *
	 * @param microflowRequestStrategy Strategy to send requests using.
	 * @param batchSize Number of records per batch.
	 * @param groupFieldName Fieldname of DataFrame to group the data.
	 * @param microFlowExecutor Executor to send requests through.
	 * @param flowId Runtime flow id.
	 * @param stageId Runtime stage id.
	 */
	BatchedDataMapOutput(MicroflowRequestStrategy microflowRequestStrategy, int batchSize, String groupFieldName, 
			MicroFlowExecutor microFlowExecutor, String flowId, String stageId) {
		this.microflowRequestStrategy = microflowRequestStrategy;
		this.batchSize = batchSize;
		this.groupFieldName = groupFieldName;
		this.microFlowExecutor = microFlowExecutor;
		this.flowId = flowId;
		this.stageId = stageId;
	}

	/**
	 * Writes a DataMap to an output.
	 *
	 * @param dataMap DataMap to write.
	 */
	public void write(DataMap dataMap) {
		if (dataMap == null)
			throw new IllegalArgumentException("dataMap cannot be null");
		if (closed) {
			throw new IllegalStateException("BatchedDataMapWriter is already closed");
		}

		// If we need to start a new DataMapOutput, do so
		if (dataMapOutput == null) this.dataMapOutput = microflowRequestStrategy.createRequestOutput(createIdentifier());

		// Should we roll over to a new batch?
		if (groupFieldName == null || "".equals(groupFieldName)) {
			if (count >= batchSize) reset();
		} else {
			Object newGroupValue = dataMap.get(groupFieldName);

			// Once the batch is full, flush only when the grouping key changes.
			if (count >= batchSize && !checkEquality(newGroupValue, currentGroupValue)) {
				reset();
			}
			this.currentGroupValue = newGroupValue;			
		}
		
		// Write the record
		this.count++;
		this.totalRecords++;

		dataMapOutput.write(dataMap);
	}

	/**
	 * Closes the output.
	 */
	public void close() {
		if (closed) {
			return;
		}
		logger.debug("Closing");
		this.closed = true;
		reset();
		microFlowExecutor.sendingComplete();
	}

	/**
	 * Resets the output, setting up the next request output.
	 */
	private void reset() {
		// Close out the old request
		if (dataMapOutput != null) this.dataMapOutput.close();

		// The current batch ends at the total record count
		long groupEndRecord = totalRecords;

		// Build header
		MicroFlowRequestHeader header = new MicroFlowRequestHeader(createIdentifier());
		header.setStartRecord(groupStartRecord);
		header.setEndRecord(groupEndRecord);

		MicroFlowRequest<Serializable> request = new MicroFlowRequest<Serializable>(
				header, microflowRequestStrategy.createRequestPayload(dataMapOutput));

		// Advance the group id
		groupCount++;
	
		// Reset the counts
		this.count = 0;
		this.groupStartRecord = groupEndRecord;

		// Send it 
		Monitor monitor = MonitorFactory.createMonitor("microFlowExecutor");
		logger.debug("Submitting MicroFlowRequest: {}", header.getIndex());
		monitor.start();
		microFlowExecutor.submit(request);
		monitor.stop();
		logger.debug("Submitted MicroFlowRequest: {}", header.getIndex());

		// if we are still open, start a new output
		if (!closed) this.dataMapOutput = microflowRequestStrategy.createRequestOutput(createIdentifier());
	}

	/**
	 * Utility method used to check the equality between two
	 * conditions, dealing with the case of null values.
	 *
	 * @param newValue
	 * @param oldValue
	 * @return
	 */
	private boolean checkEquality(Object newValue, Object oldValue) {
		if (newValue == null) {
			return oldValue == null;
		}
		return newValue.equals(oldValue);
	}

	/**
	 * Creates the request identifier to send with the request.
	 *
	 * @return Request identifier.
	 */
	private MicroFlowIdentifier createIdentifier() {
		return new MicroFlowIdentifier(flowId, stageId, groupCount);
	}

	/**
	 * Gets the total number of records in the stream.
	 *
	 * @return Number of records in the stream.
	 */
	public long getTotalRecords() {
		return totalRecords;
	}
}
