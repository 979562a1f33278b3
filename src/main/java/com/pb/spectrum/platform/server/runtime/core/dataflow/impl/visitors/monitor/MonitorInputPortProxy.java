/*
 * Times each record read through an input port and adds the elapsed nanoseconds to a Monitor that
 * MonitorStageVisitor shares across every port of one stage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.monitor;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;

public class MonitorInputPortProxy extends InputPortProxySupport {

   private Monitor monitor;

   MonitorInputPortProxy(Monitor monitor) {
      this.monitor = monitor;
   }

   /**
    * Reads records from an input port useful for performance monitoring.
    */
   @Override
   public DataMap read() {

      // The enabled flag is checked on every call, so turning monitoring off skips the timing
      // without rebuilding the proxy.
      if (!MonitorFactory.isEnabled()) {
         return super.read();
      }

      long start = System.nanoTime();
      DataMap map = super.read();
      monitor.adjust(System.nanoTime() - start);
      return map;
   }
}
