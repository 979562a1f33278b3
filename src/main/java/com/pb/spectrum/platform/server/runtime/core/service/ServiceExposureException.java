package com.pb.spectrum.platform.server.runtime.core.service;

public class ServiceExposureException extends Exception {

    /**
     * Constructs a ServiceExposureException with the specified
     * detail message.
     * 
     * @param message The error message.
     */
    public ServiceExposureException(String message) {
        super(message);
    }
    
    /**
     * Constructs a ServiceExposureException with the specified
     * detail message.
     * 
     * @param message The error message.
     * @param th the cause (which is saved for later retrieval by the {@link #getCause() getCause()} method).
     */
    public ServiceExposureException(String message, Throwable th) {
        super(message, th);
    }
    
    public ServiceExposureException(Throwable cause) {
        super(cause);
    }

}
