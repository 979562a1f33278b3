/*
 * Declares the server-side contract for managing named resources, adding create, update and remove
 * operations that take properties, an active limit and VM information to the base resource
 * manager.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Map;

/**
 * Resource manager that can create, update and remove resources on the server.
 */
public interface ServerResourceManager extends ResourceManager {
    void setName(String n);

    /**
     * Returns the newly created resource; failures are reported as ResourceException.
     */
    Resource createResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo) throws ResourceException;

    void updateResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo) throws ResourceException;

    /**
     * Removes by name alone.
     */
    void removeResource(String name) throws ResourceException;

}
