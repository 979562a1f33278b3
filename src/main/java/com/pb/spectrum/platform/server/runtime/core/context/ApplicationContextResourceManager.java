package com.pb.spectrum.platform.server.runtime.core.context;

import com.g1.dcg.platform.context.ContextResource;

import java.io.Serializable;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public interface ApplicationContextResourceManager {
    /**
     * Creates a new ContextResource, based on a configuration.
     *
     * @param name The unique name of the context.
     * @param resourceName The resource name.
     * @param productName The product name.
     * @param beans The beans that may be registered in the context.
     * @param parentContext The parent context.
     * @return a new Context Resource
     */
    public ContextResource create(String name, String resourceName, String productName, Map<String, Serializable> beans, ApplicationContext parentContext);

    /**
     * Removes a context.
     *
     * @param name The unique name of the context to be removed
     * @param resourceName The resource name
     * @param productName The product name
     */
    public void remove(String name, String resourceName, String productName);
}
