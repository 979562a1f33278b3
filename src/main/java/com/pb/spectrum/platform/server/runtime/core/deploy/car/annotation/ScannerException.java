package com.pb.spectrum.platform.server.runtime.core.deploy.car.annotation;

/**
 * Thrown when the classes of a module cannot be scanned for annotations.
 */
public class ScannerException extends Exception {

    public ScannerException(Throwable cause) {
        super(cause);
    }
}
