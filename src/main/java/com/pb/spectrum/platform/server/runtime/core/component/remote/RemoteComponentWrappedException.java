/*
 * Checked exception that only wraps another throwable as its cause; the superclass constructor
 * derives its message from that cause.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

public class RemoteComponentWrappedException extends Exception {
    public RemoteComponentWrappedException(Throwable cause) {
        super(cause);
    }
}
