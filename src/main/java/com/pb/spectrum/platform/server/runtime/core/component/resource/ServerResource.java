package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.util.Set;

public interface ServerResource extends Resource {
    
    /**
     * Returns the stages represented in this ServerResource.
     * 
     * @return Set<StageMetadata>
     */
    Set<StageMetadata> getStages();
    
    /**
     * Called when this resource is unregistered without being removed.
     */
    void close();

    /**
     * Called when this resource is explicitly removed from the server.
     */
    void remove();

}
