package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Resetable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies.IterationInputPortProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>NestedDataflowPorts</code> class holds the port proxies of a Nested Dataflow:
 * the iteration port, every input port (the iteration port among them) and the output ports.
 */
public class NestedDataflowPorts {

    private IterationInputPortProxy iterationPort;

    private List<InputPort> inputPorts = new ArrayList<InputPort>();

    private List<OutputPort> outputPorts = new ArrayList<OutputPort>();

    public IterationInputPortProxy getIterationPort() {
        return iterationPort;
    }

    public void setIterationPort(IterationInputPortProxy iterationPort) {
        this.iterationPort = iterationPort;
    }

    public List<InputPort> getInputPorts() {
        return inputPorts;
    }

    public void setInputPorts(List<InputPort> inputPorts) {
        this.inputPorts = inputPorts;
    }

    public List<OutputPort> getOutputPorts() {
        return outputPorts;
    }

    public void setOutputPorts(List<OutputPort> outputPorts) {
        this.outputPorts = outputPorts;
    }

    /**
     * Prepares the ports for the next iteration: the iteration port starts reading the next group
     * and the buffered input ports replay the data they hold.
     */
    public void resetPorts() {
        if (iterationPort != null) {
            iterationPort.reset();
        }
        for (InputPort port : inputPorts) {
            if (port != iterationPort && port instanceof Resetable) {
                ((Resetable) port).reset();
            }
        }
        for (OutputPort port : outputPorts) {
            if (port instanceof Resetable) {
                ((Resetable) port).reset();
            }
        }
    }
}
