package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

/**
 * Interface for objects that can be started.
 *
 */
public interface Startable
{
    /**
     * Starts this startable object.
     */
    void start();
}
