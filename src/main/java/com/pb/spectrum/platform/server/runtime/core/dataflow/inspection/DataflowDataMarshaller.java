/*
 * Contract for writing a DataflowData to a Writer in one output format.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import java.io.Writer;

public interface DataflowDataMarshaller {
	public void marshal(DataflowData dataflowData, Writer writer) throws Exception;
}
