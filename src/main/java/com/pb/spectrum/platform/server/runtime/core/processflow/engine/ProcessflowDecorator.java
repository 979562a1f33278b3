/*
 * Contract for code that adjusts an already built ProcessFlow and may fail with any exception.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

public interface ProcessflowDecorator {

    public abstract void decorate(ProcessFlow processFlow) throws Exception;

}
