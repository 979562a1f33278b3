package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error;

/**
 * Dispatch the dataflow error somewhere for processing
 * (e.g., log the error, email the error/stack trace).
 */
public interface DataflowErrorDispatcher {
    /**
     * Dispatch the error somewhere -- e.g., a logger, email it, etc.
     * @param dataflowError the dataflow error to dispatch
     */
    void dispatch(DataflowError dataflowError);
}
