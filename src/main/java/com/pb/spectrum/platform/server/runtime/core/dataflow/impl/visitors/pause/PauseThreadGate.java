/*
 * Blocks threads calling await while the gate is closed; close clears a volatile flag, and open
 * sets it and wakes every thread waiting on this object's monitor.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause;

public class PauseThreadGate {

   private volatile boolean isOpen = true;

   public void close() {
      isOpen = false;
   }

   public void open() {

      isOpen = true;
      synchronized (this) {
         this.notifyAll();
      }
   }

   public void await() {
      try {
         synchronized (this) {
            // Rechecks the flag after each wakeup, so a spurious wakeup or a close before the
            // woken thread runs sends it back to waiting.
            while (!isOpen == true) {
               this.wait();
            }
         }
      } catch (InterruptedException ie) {
         // Restores the interrupt status, and await returns even if the gate is still closed.
         Thread.currentThread().interrupt();
      }
   }
}
