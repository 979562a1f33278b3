/*
 * Prepares inspection of one dataflow run by building a collector for the definition's channels
 * and a random UUID preview path. On decorate it registers a state-change listener, which writes
 * the results to that path. It also adds a pre-execute visitor, which installs the capture
 * proxies. Both share the same collector, so the listener marshals exactly what the proxies
 * gathered.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStateChangeEvent;

import java.util.UUID;

public class DataflowInspectionDecorator implements DataflowDecorator {
	private DataflowDataMarshallerFactory dataflowDataMarshallerFactory;
	private DataflowDataCollector collector;
	private String previewPath;
	private String responseFormat;
	private int maxRows;

	public DataflowInspectionDecorator(DataflowVersionDefinition dataflowVersionDefinition, int maxRows, String responseFormat, DataflowDataMarshallerFactory dataflowDataMarshallerFactory) {
		collector = new DataflowDataCollector(dataflowVersionDefinition);
		// The listener sends results to this path, and getPreviewPath returns this same value.
		previewPath = UUID.randomUUID().toString();
		this.responseFormat = responseFormat;
		this.maxRows = maxRows;
		this.dataflowDataMarshallerFactory = dataflowDataMarshallerFactory;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	@Override
	public void decorate(DataflowProcess dataflowProcess) {
		EventListener eventListener = new DataflowInspectionEventListener(dataflowProcess, previewPath, responseFormat, collector, dataflowDataMarshallerFactory);
		// The listener sees only DataflowStateChangeEvent instances, since it is registered for
		// that class alone.
		dataflowProcess.registerListener(eventListener, DataflowStateChangeEvent.class);
		
		StageContextVisitor visitor = new DataflowDataCollectorPortDecorator(collector, maxRows);
		// The visitor runs on each stage before execution, which puts the proxies in place before
		// records flow.
		dataflowProcess.addPreExecuteVisitor(visitor);
	}
	
}
