package com.pb.spectrum.platform.server.runtime.core.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;

/**
 * Provides connections to other resources to Spectrum Applications.
 */
public interface ResourceConnectionRuntimeManager extends ResourceConnectionRuntimeProvider,ResourceConnectionRuntimePublisher {
    /**
     * Add a new resource connection to the set of supported resource connections.
     */
    void registerResourceConnection(ResourceConnectionRegistration registration);

    /**
     * Remove a previously added resource connection from the set of supported resource connections.
     */
    void unregisterResourceConnection(ResourceConnectionType connectionType) throws ResourceConnectionConfigurationException;

    ResourceConnectionRegistration getResourceConnectionRegistration(ResourceConnectionType type);
}
