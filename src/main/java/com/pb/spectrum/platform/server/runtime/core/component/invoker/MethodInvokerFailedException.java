/*
 * Checked exception reporting that a remote call to the named method could not be made, with the
 * method name embedded in the message.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

public class MethodInvokerFailedException extends Exception {
    public MethodInvokerFailedException(String methodName) {
        super("Remote JVM problem. Could not make remote call to " + methodName);
    }
}
