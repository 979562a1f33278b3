package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ResourceMetadata;

import org.springframework.context.ApplicationContext;

/**
 * Creates resource factories
 */
public interface ResourceFactoryBuilder {
    /**
     *
     * @param resourceMetadata The meta-data associated with the resource (name, classpath, packaging)
     * @param classLoader The classloader used for loading the resource
     * @param parentApplicationContext application context to allow reusing parents
     * @return the factory for the resource
     */
    public ResourceFactory create(ResourceMetadata resourceMetadata, ClassLoader classLoader, ApplicationContext parentApplicationContext);
}
