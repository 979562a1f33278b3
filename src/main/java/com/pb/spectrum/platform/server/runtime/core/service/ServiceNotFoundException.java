package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.api.SpectrumApplicationException;

/**
 * Thrown when a requested service cannot be found.
 */
public class ServiceNotFoundException extends SpectrumApplicationException {

    public ServiceNotFoundException() {
        this("");
    }

    /**
     * @param msg message
     */
    public ServiceNotFoundException(String msg) {
        super(msg);
    }

    /**
     * @param t the cause
     */
    public ServiceNotFoundException(Throwable t) {
        super(t);
    }

    /**
     * @param msg message
     * @param t the cause
     */
    public ServiceNotFoundException(String msg, Throwable t) {
        super(msg,t);
    }

}
