package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

/**
 * Factory to create a specific resource type
 *
 */
public interface ResourceFactory {
    /**
     * Creates a resource instance.
     * @param module The module this resource instance will be executed in
     * @param resourceProperties The properties used to create this resource
     * @param instanceId The id of the instance in the resource
     * @param vmInfo A set of key/value pairs to be used to tag the invoker vm this resource is running under. (i.e. host=server1,role=dataflow,vmid=dataflow1)
     * @return the created resource
     */
    public Resource create(String module, Properties resourceProperties, int instanceId, VMInfo vmInfo) throws ResourceException;
}
