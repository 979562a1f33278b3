package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

public interface MicroflowReceiver<T> {

	/**
	 * Returns the next message, or null when none arrived (timeout, interruption or a closed channel).
	 */
	T receive() throws MicroFlowException;
}
