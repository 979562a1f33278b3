/*
 * Makes each write wait at the shared PauseThreadGate while it is closed, so a paused stage stops
 * passing records downstream until the gate opens.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

public class PauseOutputPortProxy extends OutputPortProxySupport {

   private PauseThreadGate gate;

   public PauseOutputPortProxy(PauseThreadGate gate) {
      this.gate = gate;
   }

   @Override
   public void initialize() {

      gate.open();

      super.initialize();
   }


   @Override
   public void write(DataMap map) {

      // The map is kept and is written once await returns.
      gate.await();
      super.write(map);
   }


}
