/*
 * Base for port proxies. It holds the port being proxied and forwards the port id and the stage,
 * both get and set, to that port, so a proxy shares its identity and stage with whatever it wraps.
 * hasProxy searches the chain below this link.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.PortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

public abstract class PortProxySupport implements
		ServerPort, PortProxy {

	/**
	 * Null until a subclass sets it, and every forwarding method dereferences it.
	 */
	private ServerPort proxiedPort;

	protected void setProxiedPort(
			ServerPort port) {
		this.proxiedPort = port;
	}

	@Override
	public ServerPort getProxiedPort() {
		return this.proxiedPort;
	}

	@Override
	public String getPortId() {
		return this.proxiedPort.getPortId();
	}

	@Override
	public StageLifecycle
			getStage() {
		return this.proxiedPort.getStage();
	}

	@Override
	public void setPortId(String id) {
		this.proxiedPort.setPortId(id);
	}

	@Override
	public void setStage(StageLifecycle stage) {
		this.proxiedPort.setStage(stage);
	}

	@Override
	public boolean hasProxy(Class<? extends ServerPort> portProxyClass) {
		// if the proxy class matches the proxied port, assume that this one is
		if (this.proxiedPort.getClass().isAssignableFrom(portProxyClass)) {
			return true;
		} else if (this.proxiedPort instanceof PortProxy) {
			// let the proxy class determine if the interface is assignable
            return ((PortProxy) this.proxiedPort).hasProxy(portProxyClass);
		} else {
			return false;
		}
	}


}
