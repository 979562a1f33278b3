/*
 * Holds the queued, executing and completed counters for one service. Each mutator is
 * synchronized, so moving one request between two counters happens as a single step with respect
 * to the other mutators.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import java.util.concurrent.atomic.AtomicLong;

public class ServiceStatistics implements Comparable {

    private AtomicLong queuedRequests = new AtomicLong(0);
    private AtomicLong executingRequests = new AtomicLong(0);
    private AtomicLong completedRequests = new AtomicLong(0);
    private String serviceName;


    public ServiceStatistics(String name)
    {
        serviceName = name;
    }

    public synchronized void incrementQueuedRequests()
    {
        queuedRequests.incrementAndGet();
    }

    /**
     * One request moves from the queue into execution, so queued=2, executing=0 becomes queued=1,
     * executing=1.
     */
    public synchronized void decrementQueuedRequests()
    {
        queuedRequests.decrementAndGet();
        executingRequests.incrementAndGet();
    }

    /**
     * A running request finishes, so executing=1, completed=4 becomes executing=0, completed=5.
     */
    public synchronized void incrementCompletedRequests()
    {
        executingRequests.decrementAndGet();
        completedRequests.incrementAndGet();
    }

    public synchronized void reset()
    {
        queuedRequests.set(0);
        executingRequests.set(0);
        completedRequests.set(0);
    }

    @Override
    public int compareTo(Object o) {
        // Orders by service name, which gives getStatistics its alphabetical order; any argument
        // that is not a ServiceStatistics throws ClassCastException.
        return serviceName.compareTo(((ServiceStatistics)o).serviceName);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append(serviceName).append(": ")
                .append(" queued=").append(queuedRequests.get())
                .append(", executing=").append(executingRequests.get())
                .append(", completed=").append(completedRequests.get());

        return builder.toString();
    }
}
