/*
 * Synchronous event for a registered service configuration, carrying two flags, updated and
 * remote, which the constructor sets and the setters can change.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

public class ServiceRegisteredEvent extends ServiceEvent {

    private boolean updated;
    private boolean remote;

    /**
     * Arguments come in the order updated then remote, so callers passing two booleans must keep
     * that order.
     */
    public ServiceRegisteredEvent(ServiceConfiguration service, boolean updated, boolean remote) {
        super(service);
        setRemote(remote);
        setUpdated(updated);
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
