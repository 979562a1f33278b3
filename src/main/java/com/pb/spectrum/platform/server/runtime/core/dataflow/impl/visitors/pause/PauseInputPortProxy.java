/*
 * Makes each read wait at the shared PauseThreadGate while it is closed, so closing the gate holds
 * the stage before it takes its next record.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;

public class PauseInputPortProxy extends InputPortProxySupport {

   private PauseThreadGate gate;

   public PauseInputPortProxy(PauseThreadGate gate) {
      this.gate = gate;
   }

   @Override
   public void initialize() {

      // Reopening here lets a new run start unpaused.
      gate.open();

      super.initialize();
   }

   @Override
   public DataMap read() {

      gate.await();

      return super.read();
   }
}
