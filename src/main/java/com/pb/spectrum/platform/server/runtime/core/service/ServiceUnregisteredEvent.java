/*
 * Synchronous event for an unregistered service configuration, carrying a remote flag.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

public class ServiceUnregisteredEvent extends ServiceEvent {

    private boolean remote;

    /**
     * The public constructor always leaves remote false, and only setRemote or the private
     * constructor can make it true.
     */
    public ServiceUnregisteredEvent(ServiceConfiguration service) {
        this(service, false);
    }

    private ServiceUnregisteredEvent(ServiceConfiguration service, boolean remote) {
        super(service);
        setRemote(remote);
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }
}
