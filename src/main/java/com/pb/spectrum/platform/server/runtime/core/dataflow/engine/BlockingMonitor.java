package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface BlockingMonitor
{
    /**
     * Changes the blocking status.
     *
     * @param blocked the new blocking status
     */
    void setBlocked(boolean blocked);

    /**
     * Removes the blocking status for the corresponding monitor.
     */
    void removeBlocked();
}
