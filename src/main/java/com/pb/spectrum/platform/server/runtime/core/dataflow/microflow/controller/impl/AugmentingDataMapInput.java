package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.util.Map;

/**
 * Represents a Wrapper class that adds appropriate
 * fields (not available with the delegate) to what
 * is being read from it.
 *
 */
public class AugmentingDataMapInput implements DataMapInput {
	private DataMapInput delegate;
	private Map<String, Object> augmentData;

	/**
	 * Constructor.
	 * @param delegate Input to extract the data from.
	 * @param augmentData Additional data to be added.
	 */
	AugmentingDataMapInput(DataMapInput delegate, Map<String, Object> augmentData) {
		assert delegate != null;
		assert augmentData != null;

		this.delegate = delegate;
		this.augmentData = augmentData;
	}

	public DataMap read() {
		DataMap data = delegate.read();
		if (data != null && augmentData != null)
			data.putAll(augmentData);

		return data;
	}

	@Override
	public void close() {
		delegate.close();
	}
}
