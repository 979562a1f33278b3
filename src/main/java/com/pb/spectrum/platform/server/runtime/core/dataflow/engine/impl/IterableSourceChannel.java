/*
 * Source channel that, when started, pushes every data map from a supplied Iterable through its
 * single output port and then closes the port. Output proxies are spliced in front of that port by
 * replacing the outputPort field. As a result, writes in start pass through any proxies added
 * before it runs.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Startable;

public class IterableSourceChannel extends ActiveChannel implements
		Startable {

	/**
	 * Iterated once on each call to start; a second start iterates it again from the beginning.
	 */
	private Iterable<DataMap> data;
	protected ServerOutputPort outputPort;
	
	public IterableSourceChannel(String id, Iterable<DataMap> data) {
		super(id);
		this.data = data;				
		// The bare port is put into outputPorts before any proxy wraps it. The list keeps that
		// bare port, while the field may later point at the head of a proxy chain.
		outputPort = new SourceOutputPort(this);
		outputPorts.add(outputPort);
	}

	@Override
	public void start() {
		// Initializes the port through the field's current value, which may be a proxy that
		// forwards to the bare port.
		outputPort.initialize();
		// An AbortedException from write or close ends the run quietly, and close is not reached
		// in that case.
		try {
			for (DataMap dataMap : data) {			
				outputPort.write(dataMap);
			}
			outputPort.close();
		} catch(AbortedException e) {
			
		}
	}
	
	private class SourceOutputPort extends ServerOutputPortImpl {

		public SourceOutputPort(Channel channel) {
			super(channel);
		}
		
		@Override
		public void addOutputPortProxy(int pos, OutputPortProxy proxy) {
			// in our case id will make no difference
			addOutputPortProxy(null, proxy);			
		}

		@Override
		public void addOutputPortProxy(String id, OutputPortProxy proxy) {
			if (outputPort instanceof OutputPortProxy) {
				((OutputPortProxy) outputPort).setOutputPort(proxy);
			} else {
				proxy.setOutputPort(outputPort);
				outputPort = proxy;
			}
		}

		@Override
		public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> portProxyClass) {
			removeOutputPortProxy(null, portProxyClass);
		}

		@Override
		public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> portProxyClass) {
			if (outputPort.getClass().isAssignableFrom(portProxyClass)) {
                outputPort = (ServerOutputPort) ((OutputPortProxy) outputPort).getProxiedPort();
            } else if (outputPort instanceof OutputPortProxy) {
                ((OutputPortProxy) outputPort).removePortProxy(portProxyClass);
            }
		}

	}
}
