/*
 * Streams one run's inspection results to an esclient URL named by the preview path. A start event
 * opens the output stream once. A dead state copies the process state and comments into the
 * collected data, marshals them as UTF-8 in the requested format, and closes the stream. Any
 * failure is rethrown wrapped in DataflowRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStateChangeEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class DataflowInspectionEventListener implements EventListener {
	private DataflowProcess dataflowProcess;
	private DataflowDataCollector collector;
	private String previewPath;
	private String responseFormat;
	private OutputStream outputStream;
	private DataflowDataMarshallerFactory dataflowDataMarshallerFactory;
	
	DataflowInspectionEventListener(DataflowProcess dataflowProcess, String previewPath, String responseFormat, DataflowDataCollector collector, DataflowDataMarshallerFactory dataflowDataMarshallerFactory) {
		this.dataflowProcess = dataflowProcess;
		this.previewPath = previewPath;
		this.responseFormat = responseFormat;
		this.collector = collector;
		this.dataflowDataMarshallerFactory = dataflowDataMarshallerFactory;
	}

	public void handleEvent(Event event) {
		try {
			if (event instanceof DataflowStateChangeEvent) {
				DataflowStateChangeEvent stateChangeEvent = (DataflowStateChangeEvent) event;
				// A start event must arrive before the dead state; otherwise the stream is null
				// and the check below fails.
				if (stateChangeEvent.isStartEvent()) {
					connect();
				} else if (stateChangeEvent.getState().isDead()) {
					if (outputStream == null) {
						throw new IllegalStateException("OutputStream not created to write inspection results");
					}
					
					try {
						DataflowData dataflowData = collector.getDataflowData();
						// Set the state of the result.
						dataflowData.setState(dataflowProcess.getState());
						dataflowData.setComments(dataflowProcess.getComments());
						DataflowDataMarshaller marshaller = dataflowDataMarshallerFactory.create(responseFormat);
						marshaller.marshal(dataflowData, new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
					}
					finally {
						// Closes the stream even when marshalling throws; closeQuietly discards
						// any error from closing.
						IOUtils.closeQuietly(outputStream);
					}
				}
			}
		}
		catch(Exception e) {
			// Wraps every exception alike, including the IllegalStateException above and an
			// unknown-format error.
			throw new DataflowRuntimeException(e);
		}
	}

	/**
	 * Being synchronized, with the null check, ensures repeated start events open only one
	 * connection.
	 */
	private synchronized void connect() throws IOException {
		if (outputStream == null) {
			// The esclient scheme needs a URL stream handler registered for it; without one, the
			// URL constructor throws MalformedURLException.
			URL url = new URL("esclient:" + previewPath);
			outputStream = url.openConnection().getOutputStream();
		}
	}
}
