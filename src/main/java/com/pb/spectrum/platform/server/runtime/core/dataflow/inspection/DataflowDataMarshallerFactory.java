/*
 * Looks up a marshaller by format name in a map supplied through setMarshallers. The map starts
 * empty, so every lookup fails until it is set.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import java.util.HashMap;
import java.util.Map;

public class DataflowDataMarshallerFactory {
	private Map<String,DataflowDataMarshaller> marshallerMap;
	
	public DataflowDataMarshallerFactory() {
		marshallerMap = new HashMap<>();
	}
	
	public void setMarshallers(Map<String,DataflowDataMarshaller> marshallers) {
		// Keeps the caller's map itself; no entries are copied.
		this.marshallerMap = marshallers;
	}

	DataflowDataMarshaller create(String format) {
		assert format != null : "format cannot be null";
		DataflowDataMarshaller marshaller = marshallerMap.get(format);
		// An unknown format throws UnsupportedOperationException rather than returning null.
		if (marshaller == null) {
			throw new UnsupportedOperationException("Unable to find marshaller for format: " + format);
		}
		return marshaller;
	}
	
}
