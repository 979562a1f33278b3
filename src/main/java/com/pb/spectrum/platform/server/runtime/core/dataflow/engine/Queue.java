/*
 * Queue of arbitrary Object entries with clear, an immediate offer, a timed offer and a blocking
 * take. Every method except clear can fail with QueueException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import java.util.concurrent.TimeUnit;

public interface Queue
{
    void clear();

    boolean offer(Object entry) throws QueueException;

    boolean offer(Object entry, long timeout, TimeUnit unit)
            throws InterruptedException, QueueException;

    Object take() throws InterruptedException, QueueException;

}
