/*
 * Wraps a nested dataflow's raw input and output ports in proxies that coordinate per-iteration
 * processing. The create method first finds the iteration input port named by the settings and
 * builds its proxy. It then builds one proxy per input port, reusing that iteration proxy for the
 * matching id and a buffered proxy for the rest, plus one iteration output proxy per output port.
 * The iteration input proxy and all output proxies share a single IterationSync made per create
 * call, and every iteration proxy receives the factory's id. Each port is cast to ServerInputPort
 * or ServerOutputPort.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.nested.NestedDataflowIteratorSettings;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies.BufferedInputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies.IterationInputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies.IterationOutputPortProxy;

import java.util.ArrayList;
import java.util.List;

public class NestedDataflowPortsFactory {

   private String id;
   public NestedDataflowPortsFactory(String id) {
      this.id = id;
    }

    public NestedDataflowPorts create(List<InputPort> inputPorts,
                                      List<OutputPort> outputPorts,
                                      NestedDataflowIteratorSettings settings) {

        IterationSync iterationSync = new IterationSync();

        IterationInputPortProxy iterationInputPortProxy =
                createIterationProxy(inputPorts, iterationSync, settings);

        NestedDataflowPorts proxies = new NestedDataflowPorts();
        proxies.setIterationPort(iterationInputPortProxy);
        proxies.setInputPorts(createInputProxies(inputPorts, iterationInputPortProxy, settings));
        proxies.setOutputPorts(createOutputProxies(outputPorts, iterationSync));

        return proxies;
    }

    private IterationInputPortProxy createIterationProxy(List<InputPort> inputPorts, IterationSync iterationSync, NestedDataflowIteratorSettings settings) {

        // The first input port whose id equals the settings' iteration port id is used. With no
        // match, including an empty port list, the build fails, and a null iteration port id
        // throws NullPointerException at the equals call.
        String iterationPortId = settings.getIterationPortId();
        for (InputPort port : inputPorts) {
            ServerInputPort inputPort = (ServerInputPort) port;
            String portId = inputPort.getPortId();
            if (iterationPortId.equals(portId)) {
                IterationInputPortProxy proxy = new IterationInputPortProxy(id, inputPort,
                        settings.getIterationFields(),
                        settings.isIteratePerRecord(),
                        settings.isCasingIgnored(),
                        iterationSync);
                proxy.setPortId(portId);
                return proxy;
            }
        }
        throw new DataflowRuntimeException("Invalid iteration port specified");
    }

    private List<InputPort> createInputProxies(List<InputPort> inputPorts, IterationInputPortProxy iterationInputPortProxy,
                                               NestedDataflowIteratorSettings settings) {

        List<InputPort> inputPortProxies = new ArrayList<InputPort>();

        String iterationPortId = settings.getIterationPortId();
        for (InputPort port : inputPorts) {

            ServerInputPort inputPort = (ServerInputPort) port;
            String portId = inputPort.getPortId();
            InputPort inputPortProxy;
            // Reusing the already built iteration proxy keeps the list and getIterationPort
            // pointing at one instance, while the list keeps the original port order.
            if (iterationPortId.equals(portId)) {
                inputPortProxy = iterationInputPortProxy;
            } else {
                inputPortProxy = new BufferedInputPortProxy(inputPort);
            }
            inputPortProxies.add(inputPortProxy);
        }
        return inputPortProxies;
    }

    private List<OutputPort> createOutputProxies(List<OutputPort> outputPorts, IterationSync iterationSync) {

        List<OutputPort> outputPortProxies = new ArrayList<OutputPort>();
        for (OutputPort port : outputPorts) {
            ServerOutputPort outputPort = (ServerOutputPort) port;
            // Each output proxy gets the same IterationSync as the iteration input proxy, which
            // ties the outputs to the iteration input.
            IterationOutputPortProxy proxy = new IterationOutputPortProxy(id, outputPort, iterationSync);
            proxy.setPortId(outputPort.getPortId());
            outputPortProxies.add(proxy);
        }
        return outputPortProxies;
    }
}
