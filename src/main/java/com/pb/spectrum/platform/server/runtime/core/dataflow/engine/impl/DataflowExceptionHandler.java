/*
 * Forwards each exception reported to it to the dataflow given at construction, passing the
 * thrower string and the throwable unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;

public class DataflowExceptionHandler implements ExceptionHandler {

    private Dataflow dataflow;

    public DataflowExceptionHandler(Dataflow dataflow) {
        this.dataflow = dataflow;
    }

    @Override
    public void handleException(String thrower, Throwable throwable) {
        dataflow.exceptionThrown(thrower, throwable);
    }
}
