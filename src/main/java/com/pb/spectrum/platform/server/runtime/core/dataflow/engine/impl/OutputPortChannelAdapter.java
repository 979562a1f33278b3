/*
 * Wraps one stage output port as a channel endpoint. It lists that port as its only output and has
 * no inputs, and both get and put throw UnsupportedOperationException, so data flows through the
 * port directly instead of through the channel. The port must also be a ServerOutputPort, because
 * it is cast.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutputPortChannelAdapter extends ChannelSupport {

	private final OutputPort outputPort;

	public OutputPortChannelAdapter(String id, OutputPort outputPort) {
		super(id);
		this.outputPort = outputPort;
	}

	@Override
	public void initialize() {
	}

	@Override
	public ServerOutputPort newOutputPort() {
		return (ServerOutputPort) this.outputPort;
	}

	@Override
	public List<ServerOutputPort> getOutputPorts() {
		// A new list is built on each call and wrapped read-only, so callers cannot add ports to
		// it.
		List<ServerOutputPort> outputPorts = new ArrayList<ServerOutputPort>();
		outputPorts.add((ServerOutputPort) this.outputPort);
		return Collections.unmodifiableList(outputPorts);
	}

	@Override
	public List<ServerInputPort> getInputPorts() {
		return Collections.emptyList();
	}

	@Override
	public DataMap get() throws InterruptedException {
		throw new UnsupportedOperationException("This method is not supported");
	}

	@Override
	public boolean put(DataMap dataMap) throws InterruptedException {
		throw new UnsupportedOperationException("This method is not supported");
	}

}
