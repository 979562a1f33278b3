/*
 * Base for synchronous events that carry the ServiceConfiguration they concern, while subclasses
 * add flags describing the change.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

public abstract class ServiceEvent extends SynchEvent {
    /**
     * Set by the constructor and replaceable later through setService.
     */
    private ServiceConfiguration service;

    protected ServiceEvent(ServiceConfiguration service) {
        setService(service);
    }

    public ServiceConfiguration getService() {
        return service;
    }

    public void setService(ServiceConfiguration service) {
        this.service = service;
    }
}
