/*
 * Adds sorting to a stage's port when the stage's settings implement Sortable and name at least
 * one sort column. The port named by the sortable's port name is looked up among both inputs and
 * outputs. An input match gets a SorterInputPortProxy and an output match gets a
 * SorterOutputPortProxy, both built from the shared RowSorterFactory and the same settings.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.sort;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.Sortable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

public class SorterStageContextVisitor implements StageContextVisitor {

   private RowSorterFactory rowSorterFactory;

   public SorterStageContextVisitor(RowSorterFactory rowSorterFactory) {

      this.rowSorterFactory = rowSorterFactory;
   }

   public void visit(ServerStageContext context) throws Exception {
      Settings settings = context.getSettings();
      if (settings instanceof Sortable) {
         Sortable sortable = (Sortable) settings;
         // An empty column list means no proxy is added to either port.
         if (sortable.getSortColumns().size() == 0) {
            return;
         }
         // A null result means the stage has no input port of that name; the output side is still
         // checked.
         ServerInputPort inputPort = (ServerInputPort) context.getInputPort(sortable.getPortName());
         if (inputPort != null) {
            SorterInputPortProxy portProxy = new SorterInputPortProxy(rowSorterFactory, sortable);
            inputPort.addInputPortProxy(inputPort.getPortId(), portProxy);
         }
         ServerOutputPort outputPort = (ServerOutputPort) context.getOutputPort(sortable.getPortName());
         if (outputPort != null) {
            SorterOutputPortProxy portProxy = new SorterOutputPortProxy(rowSorterFactory, sortable);
            outputPort.addOutputPortProxy(outputPort.getPortId(), portProxy);
         }
      }
   }
}
