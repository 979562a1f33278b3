/*
 * Stage lifecycle: start the stage, ask whether it has started, get its context and close its
 * outputs.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface StageLifecycle
{
    boolean isStarted();

    ServerStageContext getContext();

    void start();

    void closeOutputs();
}
