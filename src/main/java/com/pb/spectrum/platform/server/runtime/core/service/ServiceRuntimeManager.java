package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;

public interface ServiceRuntimeManager extends ServiceRuntimePublisher, ServiceRuntimeProvider {
	
	static final String SERVICE_ACL_TYPE = "Platform.Service";

    /**
     * Registers a service listener for eventing regarding services.
     * Useful if you want to be notified when services register/unregister.
     *
     * @param listener the listener to register.
     */
    public abstract void registerServiceListener(ServiceListener listener);

    public abstract void unregisterServiceListener(ServiceListener listener);

}
