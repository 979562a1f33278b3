/*
 * Attaches timing proxies to a stage's ports when the engine visits its context. One Monitor is
 * created per stage and stored on the context. That monitor is handed to a MonitorInputPortProxy
 * for each input port and a MonitorOutputPortProxy for each output port, so all their timings add
 * into the same monitor. A stage whose metadata name equals the collector name gets no monitor and
 * no proxies.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.monitor;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * Decorates the execution context with various monitors to measure how long it takes to call the read/write
 */
public class MonitorStageVisitor implements StageContextVisitor {

   private static final String COLLECTOR = "collector";

   public void visit(ServerStageContext context) throws Exception {

      addProxies(context);
   }

   private void addProxies(ServerStageContext context) {

      if (COLLECTOR.equals(context.getDescriptor().getMetadata().getName())) {
         return;
      }

      // The monitor is keyed by the context's StageLabel value, so a stage labelled Parse is
      // tracked as Stage[Parse].
      String label = "Stage[" + context.get("StageLabel") + "]";
      Monitor monitor = MonitorFactory.createNonNullMonitor(label);
      context.setMonitor(monitor);

      int numInputPorts = context.getNumberInputPorts();
      for (int x = 0; x < numInputPorts; x++) {
         InputPortProxy proxy = new MonitorInputPortProxy(monitor);
         context.addInputPortProxy(x, proxy);
      }
      int numOutputPorts = context.getNumberOutputPorts();
      for (int x = 0; x < numOutputPorts; x++) {
         OutputPortProxy proxy = new MonitorOutputPortProxy(monitor);
         context.addOutputPortProxy(x, proxy);
      }
   }


}
