/*
 * Counts requests per service, keyed by service name in a concurrent map. A service must be
 * registered first, because the requested, executing and finished callbacks ignore names that are
 * not in the map. Each request is expected to pass through those three calls in that order, moving
 * from queued to executing to completed. getStatistics returns a name-sorted snapshot list of the
 * live counter objects.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ServiceRuntimeStatus {

    private ConcurrentMap<String, ServiceStatistics> serviceStats = new ConcurrentHashMap<>();

    void serviceProcessRequested(String serviceName)
    {
        ServiceStatistics stats = serviceStats.get(serviceName);
        if (stats != null) {
            stats.incrementQueuedRequests();
        }
    }

    void serviceProcessExecuting(String serviceName)
    {
        ServiceStatistics stats = serviceStats.get(serviceName);
        if (stats != null) {
            stats.decrementQueuedRequests();
        }
    }


    void serviceProcessFinished(String serviceName)
    {
        ServiceStatistics stats = serviceStats.get(serviceName);
        if (stats != null) {
            stats.incrementCompletedRequests();
        }
    }
    
    
    public Collection<ServiceStatistics> getStatistics() {

        // The map values are copied into a new list so that sorting never reorders or locks the
        // shared map, but the elements are still the live objects whose counts keep changing.
        List<ServiceStatistics> localStats = new ArrayList<>(serviceStats.values());
        Collections.sort(localStats);
        return localStats;
    }

    public void register(String serviceName) {
        // putIfAbsent keeps the existing counters if a name is registered twice, so a repeated
        // register call does not wipe its counts.
        serviceStats.putIfAbsent(serviceName, new ServiceStatistics(serviceName));
    }

    public void unregister(String serviceName) {
        serviceStats.remove(serviceName);
    }

    public void reset(String serviceName) {
        ServiceStatistics stats = serviceStats.get(serviceName);
        if (stats != null) {
            stats.reset();
        }
    }
}
