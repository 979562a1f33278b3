/*
 * Receives notices when an activity starts, finishes or throws.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

public interface ActivityProgressListener {
    void activityStarted();

    void activityFinished();

    void exceptionThrown(Exception e);
}
