/*
 * Times each record written through an output port and adds the elapsed nanoseconds to the stage's
 * shared Monitor, so a stage's read and write time add into one total.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.monitor;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

public class MonitorOutputPortProxy extends OutputPortProxySupport {

   private Monitor monitor;

   MonitorOutputPortProxy(Monitor monitor) {
      this.monitor = monitor;
   }

   /**
    * Writes records to an output port useful for performance monitoring.
    */
   @Override
   public void write(DataMap map) {

      if (!MonitorFactory.isEnabled()) {
         super.write(map);
      } else {

         // Only the delegated write falls inside the timed span; the enabled check and the adjust
         // call stay outside it.
         long start = System.nanoTime();
         super.write(map);
         monitor.adjust(System.nanoTime() - start);
      }
   }


}
