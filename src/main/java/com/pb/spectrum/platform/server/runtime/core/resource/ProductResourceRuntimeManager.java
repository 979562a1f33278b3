package com.pb.spectrum.platform.server.runtime.core.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ServerResourceManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ResourceManagerIdentifier;

import java.util.Collection;

public interface ProductResourceRuntimeManager extends ProductResourceRuntimePublisher {

    /**
     * Gets all product resource configurations for a given product/module
     * 
     * @param product
     * @param module
     * @return a collection of all configurations
     * @throws ProductResourceRuntimeException something went wrong
     */
    public Collection<ProductResourceConfiguration> getProductResourceConfigurations(String product, String module) throws ProductResourceRuntimeException;

    /**
     * Register a runtime manager with the product resource runtime.
     * 
     * @param id the id of the resource manager
     * @param resourceManager the resource manager
     * @throws ProductResourceRuntimeException something went wrong
     */
    public void register(ResourceManagerIdentifier id, ServerResourceManager resourceManager) throws ProductResourceRuntimeException;

    /**
     * Unregister a runtime manager from the product resource runtime.
     * 
     * @param id the id of the resource manager
     */
    public void unregister(ResourceManagerIdentifier id);

}
