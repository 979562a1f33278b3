/*
 * Keeps the registry that maps connection types to registrations, and tests connections by
 * creating them through the ResourceConnectionProvider and calling test. Registrations are keyed
 * by a ResourceConnectionType built from each registration's factory class and connection name.
 * The factory provider looks registrations up here when it creates connections.
 * setResourceConnectionProvider must be called before either test method.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Initial (default) implementation of the ResourceConnectionRuntimeManager.
 */
public class ResourceConnectionRuntimeManagerImpl implements ResourceConnectionRuntimeManager {
    private ResourceConnectionProvider resourceConnectionProvider;
    /**
     * The concurrent map lets registration, removal and lookup happen from different threads, and
     * it rejects null keys and values.
     */
    private Map<ResourceConnectionType,ResourceConnectionRegistration> resourceConnectionRegistrations = new ConcurrentHashMap<ResourceConnectionType, ResourceConnectionRegistration>();

    /**
     * Setter for resourceConnectionProvider.
     * @param resourceConnectionProvider for resourceConnectionProvider
     */
    public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }

    public boolean testConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException {
        try {
            ResourceConnectionType type = definition.getResourceConnectionType();
            // Options are rebuilt from the definition and the definition name is passed as null,
            // so the provider skips its lookup by name and uses these options as given.
            Map<String, Serializable> options = new HashMap<>();
			for (ResourceConnectionDefinition.OptionValue entry : definition.getOptions()) {
            options.put(entry.getName(), entry.getValue());
			}
            final ResourceConnection connection = resourceConnectionProvider.createConnection(type.getName(),null,options);
            // A null connection counts as a failed test rather than an error.
            return connection != null && connection.test();
        } catch (ResourceConnectionException e) {
            // Only the message is carried over, and the original exception is not attached as a
            // cause.
            throw new ResourceConnectionRuntimeException(e.getMessage());
        }
    }
    
    
    public boolean testConnection(ResourceConnectionType type, String resourceConnectionName) throws ResourceConnectionRuntimeException {
    	try {
           // Null options make the provider load the stored definition by name and use its
           // options, and a missing definition surfaces as ResourceConnectionRuntimeException.
           final ResourceConnection connection = resourceConnectionProvider.createConnection(type.getName(),resourceConnectionName,null);
           return connection != null && connection.test();
       } catch (ResourceConnectionException e) {
           throw new ResourceConnectionRuntimeException(e.getMessage());
       }
    }


    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager#registerResourceConnection(com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration)
     */
    @Override
    public void registerResourceConnection(ResourceConnectionRegistration registration) {
        // The key is a new ResourceConnectionType made from the factory class and connection name,
        // so a lookup succeeds only with a type equal to it, and registering an equal type again
        // replaces the earlier registration.
        ResourceConnectionType resourceConnectionType = new ResourceConnectionType(registration.getConnectionFactoryClass(),registration.getConnectionName());
        resourceConnectionRegistrations.put(resourceConnectionType, registration);
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager#unregisterResourceConnection(com.pb.spectrum.api.metadata.connection.ResourceConnectionType)
     */
    @Override
    public void unregisterResourceConnection(ResourceConnectionType connectionType) {
        // The assert runs only when assertions are enabled; otherwise a null type reaches remove,
        // which throws NullPointerException on a ConcurrentHashMap.
        assert(connectionType != null) : "connectionType cannot be null";
        resourceConnectionRegistrations.remove(connectionType);
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager#getResourceConnectionRegistration(com.pb.spectrum.api.metadata.connection.ResourceConnectionType)
     */
    @Override
    public ResourceConnectionRegistration getResourceConnectionRegistration(ResourceConnectionType type) {
        // Returns null for a type that is not registered.
        return resourceConnectionRegistrations.get(type);
    }
}
