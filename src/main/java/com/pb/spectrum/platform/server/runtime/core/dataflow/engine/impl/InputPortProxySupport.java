/*
 * Input-port decorator that forms one link in a chain of proxies in front of a real input port.
 * Reads, initialization, field-transformer setup and channel lookup are forwarded down the chain
 * to the proxied port. setInputPort and removePortProxy walk the chain recursively, either to
 * append at its end or to unlink a proxy of a given class. The add and remove methods that take a
 * position or id hand the work to the context of the stage reached through getStage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.PortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

public class InputPortProxySupport extends PortProxySupport implements InputPortProxy {
    @Override
    public void setInputPort(ServerInputPort inputPort) {
        ServerInputPort proxiedPort = (ServerInputPort) getProxiedPort();
        if (proxiedPort != null && proxiedPort instanceof InputPortProxy) {
            ((InputPortProxy) proxiedPort).setInputPort(inputPort);
        } else {
            setProxiedPort(inputPort);

            if (inputPort instanceof InputPortProxy) {
                ((InputPortProxy) inputPort).setInputPort(proxiedPort);
            }
        }
    }

    @Override
    public void removePortProxy(Class <? extends InputPortProxy> portProxyClass) {
        ServerPort proxiedPort = getProxiedPort();

        if (!(proxiedPort instanceof PortProxy)) {
            // we shouldn't be here, so return without doing anything.
            return;
        }

        InputPortProxy proxy = (InputPortProxy) proxiedPort;

        if (proxy.getClass().isAssignableFrom(portProxyClass)) {
            ServerPort serverPort = proxy.getProxiedPort();
            setProxiedPort(serverPort);
        } else {
            proxy.removePortProxy(portProxyClass);
        }
    }

    @Override
    public DataMap read() {
        return ((ServerInputPort) getProxiedPort()).read();
    }

    @Override
	public void initialize() {
		((ServerInputPort) getProxiedPort()).initialize();		
	}

	@Override
	public void setFieldTransformerList(
			ChannelFieldTransformer fieldTransformerList) {
		((ServerInputPort) getProxiedPort()).setFieldTransformerList(fieldTransformerList);
		
	}

	@Override
	public Channel getChannel() {
		return ((ServerInputPort) getProxiedPort()).getChannel();
	}
	
	@Override
	public void addInputPortProxy(int pos, InputPortProxy proxy) {
		getStage().getContext().addInputPortProxy(pos, proxy);
	}

	@Override
	public void addInputPortProxy(String id, InputPortProxy proxy) {
		getStage().getContext().addInputPortProxy(id, proxy);
	}

	@Override
	public void removeInputPortProxy(int pos, Class<InputPortProxy> portProxyClass) {
		getStage().getContext().removeInputPortProxy(pos, portProxyClass);
	}

	@Override
	public void removeInputPortProxy(String id, Class<InputPortProxy> portProxyClass) {
		getStage().getContext().removeInputPortProxy(id, portProxyClass);
	}

}
