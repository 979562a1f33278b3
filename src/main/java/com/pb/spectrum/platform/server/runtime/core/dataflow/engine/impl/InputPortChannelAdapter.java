/*
 * Wraps one stage input port as a channel that can only be read. get pulls the next data map
 * straight from the port, put always throws, and the channel lists that port as its only input and
 * has no outputs. Starting the channel starts the stage that owns the port, if there is one. The
 * port passed in must also be a ServerInputPort, because several methods cast it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Startable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputPortChannelAdapter extends ChannelSupport implements Startable {
	
	private static final Logger logger = LoggerFactory.getLogger(InputPortChannelAdapter.class);
	
	/**
	 * The wrapped port. newInputPort, getInputPorts and startStage cast it to ServerInputPort, so
	 * a port of any other type fails there with ClassCastException.
	 */
	private final InputPort inputPort;

	public InputPortChannelAdapter(String id, InputPort inputPort) {
		super(id);
		this.inputPort = inputPort;
	}

	@Override
	public void initialize() {
		logger.debug("Initializing InputPortChannelAdapter");
	}

	@Override
	public void start() {
		startStage();
	}

	@Override
	public ServerInputPort newInputPort() {
		return (ServerInputPort) this.inputPort;
	}

	@Override
	public List<ServerOutputPort> getOutputPorts() {
		return Collections.emptyList();
	}

	@Override
	public List<ServerInputPort> getInputPorts() {
		// A new mutable list is built on each call and holds only the wrapped port.
		List<ServerInputPort> inputPorts = new ArrayList<ServerInputPort>();
		inputPorts.add((ServerInputPort) this.inputPort);
		return inputPorts;
	}

	@Override
	public DataMap get() throws InterruptedException {
		logger.debug("Reading new data map");
		return this.inputPort.read();
	}

	@Override
	public boolean put(DataMap dataMap) throws InterruptedException {
		throw new UnsupportedOperationException("This method is not supported");
	}

	private void startStage() {
		// Looks up and starts the stage while holding this adapter's lock. A port with no stage is
		// skipped without error.
		synchronized (this) {
            StageLifecycle stageLifecycle = ((ServerInputPort) this.inputPort).getStage();
            if (stageLifecycle != null) {
                stageLifecycle.start();
            }
		}

	}
}
