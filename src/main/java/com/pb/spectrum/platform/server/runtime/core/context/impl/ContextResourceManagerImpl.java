package com.pb.spectrum.platform.server.runtime.core.context.impl;

import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;

import java.io.Serializable;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class ContextResourceManagerImpl implements ContextResourceManager {
    private String resourceName;
    private String productName;
    private ApplicationContextResourceManager applicationContextResourceManager;
    private ApplicationContext applicationContext;


    public ContextResourceManagerImpl(String resourceName, String productName, ApplicationContextResourceManager applicationContextResourceManager, ApplicationContext applicationContext) {
        this.resourceName = resourceName;
        this.productName = productName;
        this.applicationContextResourceManager = applicationContextResourceManager;
        this.applicationContext = applicationContext;
    }

    /**
     * Creates a new ContextResource, based on a name and a set of beans.
     * @param name The unique name of the context.
     * @param beans The beans that may be registered in the context.
     * @return a new Context Resource
     */
    public ContextResource create(String name, Map<String, Serializable> beans) {
        return applicationContextResourceManager.create(name, resourceName, productName, beans, applicationContext);
    }

    /**
     * Removes a context of the given name managed by this class
     * @param name The name of context to remove
     */
    public void remove(String name) {
        applicationContextResourceManager.remove(name, resourceName, productName);
    }
}
