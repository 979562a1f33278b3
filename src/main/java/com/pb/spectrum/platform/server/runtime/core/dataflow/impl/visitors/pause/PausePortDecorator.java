/*
 * Wraps every input and output port of a visited stage in pause proxies that all share the one
 * PauseThreadGate given to the constructor. Because the gate is shared, closing it stalls reads
 * and writes on every decorated port, and opening it releases them together.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

public class PausePortDecorator implements StageContextVisitor {

   private PauseThreadGate gate;

   public PausePortDecorator(PauseThreadGate gate) {
      this.gate = gate;
   }

   public void visit(ServerStageContext context) {

      int numInputPorts = context.getNumberInputPorts();
      // Port indexes run from 0 to the count minus one, so a stage with no input ports gets no
      // input proxies.
      for (int x = 0; x < numInputPorts; x++) {
         InputPortProxy proxy = new PauseInputPortProxy(gate);
         context.addInputPortProxy(x, proxy);
      }
      int numOutputPorts = context.getNumberOutputPorts();
      for (int x = 0; x < numOutputPorts; x++) {
         OutputPortProxy proxy = new PauseOutputPortProxy(gate);
         context.addOutputPortProxy(x, proxy);
      }
   }
}
