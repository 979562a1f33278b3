/*
 * Output-port decorator that forms one link in a chain of proxies in front of a real output port.
 * Every data, schema, lifecycle and proxy-management call is forwarded to the proxied port, so a
 * chain A→B→P behaves like P unless a method is overridden. setOutputPort and removePortProxy walk
 * the chain recursively to append a proxy or unlink one.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;

public class OutputPortProxySupport extends PortProxySupport implements
		OutputPortProxy {

	@Override
	public void setOutputPort(
			ServerOutputPort outputPort) {

		ServerOutputPort proxiedPort = (ServerOutputPort) getProxiedPort();

		if (proxiedPort != null && proxiedPort instanceof OutputPortProxy) {
			((OutputPortProxy) proxiedPort).setOutputPort(outputPort);
		} else {
			setProxiedPort(outputPort);

			if (outputPort instanceof OutputPortProxy) {
				((OutputPortProxy) outputPort).setOutputPort(proxiedPort);
			}
		}
	}

	@Override
	public void removePortProxy(
			Class<? extends OutputPortProxy> portProxyClass) {

		ServerPort proxiedPort = getProxiedPort();

		if (!(proxiedPort instanceof OutputPortProxy)) {
			// we shouldn't be here, so return without doing anything.
			return;
		}

		OutputPortProxy proxy = (OutputPortProxy) proxiedPort;

		if (proxy.getClass().isAssignableFrom(portProxyClass)) {
			ServerPort serverPort = proxy.getProxiedPort();
			setProxiedPort(serverPort);
		} else {
			proxy.removePortProxy(portProxyClass);
		}
	}

	@Override
	public Schema getSchema() {
		return ((ServerOutputPort) getProxiedPort()).getSchema();
	}

	@Override
	public void setSchema(Schema schema) {
		((ServerOutputPort) getProxiedPort()).setSchema(schema);
	}

	@Override
	public void write(DataMap data) {
		((ServerOutputPort) getProxiedPort()).write(data);
	}

	@Override
	public boolean isConnected() {
		return ((ServerOutputPort) getProxiedPort()).isConnected();
	}

	@Override
	public void initialize() {
		((ServerOutputPort) getProxiedPort()).initialize();
	}

	@Override
	public void close() {
		((ServerOutputPort) getProxiedPort()).close();

	}

	@Override
	public Channel getChannel() {
		return ((ServerOutputPort) getProxiedPort()).getChannel();
	}

	@Override
	public void addOutputPortProxy(int pos, OutputPortProxy proxy) {
		((ServerOutputPort) getProxiedPort()).addOutputPortProxy(pos, proxy);
	}

	@Override
	public void addOutputPortProxy(String id, OutputPortProxy proxy) {
		((ServerOutputPort) getProxiedPort()).addOutputPortProxy(id, proxy);
	}

	@Override
	public void removeOutputPortProxy(int pos,
			Class<? extends OutputPortProxy> portProxyClass) {
		((ServerOutputPort) getProxiedPort()).removeOutputPortProxy(pos,
				portProxyClass);
	}

	@Override
	public void removeOutputPortProxy(String id,
			Class<? extends OutputPortProxy> portProxyClass) {
		((ServerOutputPort) getProxiedPort()).removeOutputPortProxy(id,
				portProxyClass);
	}
}
