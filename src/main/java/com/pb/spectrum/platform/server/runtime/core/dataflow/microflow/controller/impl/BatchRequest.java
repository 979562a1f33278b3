package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.util.Map;

/**
 * Represents a batch of MicroFlow requests.
 *
 */
public class BatchRequest {
	/** The magic Request that indicates the end of requests. */
	static final BatchRequest END_REQUEST = new BatchRequest(-1, null);

	private DataMapInput input;
	private Map<String, Object> augmentedData;
	private long index;
	private long timestamp;

	/**
	 * Constructor.
	 * 
	 * @param index Unique index of this batch.
	 * @param input Microflow input data.
	 */
	public BatchRequest(long index, DataMapInput input) {
		this.index = index;
		this.input = input;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Creates a new BatchRequest.
	 *
	 * @param index Unique index of this batch.
	 * @param input Microflow input data.
	 * @param augmentedData Additional fields added to each record read from the input.
	 */
	public BatchRequest(long index, DataMapInput input, Map<String, Object> augmentedData) {
		this(index, input);
		this.augmentedData = augmentedData;
	}

	public long getIndex() {
		return this.index;
	}

	public DataMapInput getInput() {
		return this.input;
	}

	Map<String, Object> getAugmentedData() {
		return this.augmentedData;
	}

	public long getTimestamp() {
		return this.timestamp;
	}


	public String toString() {
		return "BatchRequest [augmentedData=" + augmentedData + "]";
	}
}
