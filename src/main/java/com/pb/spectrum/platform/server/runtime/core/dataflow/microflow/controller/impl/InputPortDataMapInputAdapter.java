package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

/**
 * Simple adapter of an {@link InputPort} to the API of {@link DataMapInput}.
 *
 */
public class InputPortDataMapInputAdapter implements DataMapInput {
	// Reference to the InputPort
	private InputPort inputPort;

	/**
	 * Instantiates a new InputPortDataMapInputAdapter adapting
	 * to an InputPort.
	 *
	 * @param inputPort
	 */
	public InputPortDataMapInputAdapter(InputPort inputPort) {
		this.inputPort = inputPort;
	}

	@Override
	public DataMap read() {
		return inputPort.read();
	}

	@Override
	public void close() {
		// No op
	}
}
