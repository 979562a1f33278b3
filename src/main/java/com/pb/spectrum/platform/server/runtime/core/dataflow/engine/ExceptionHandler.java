/*
 * Callback that receives a Throwable together with the id of a stage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface ExceptionHandler
{
    public abstract void handleException(String stageId, Throwable e);
}
