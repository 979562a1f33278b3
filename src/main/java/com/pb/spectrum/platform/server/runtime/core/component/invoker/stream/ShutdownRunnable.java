/*
 * Ends the whole JVM with exit status 0 while holding a shared controller's monitor.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

public class ShutdownRunnable implements Runnable {

    private final Object controller;

    public ShutdownRunnable(Object controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // Taking the lock first means exit cannot begin while another thread holds the
            // controller's monitor.
            synchronized (controller) {
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
