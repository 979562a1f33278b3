/*
 * Wraps a Spring ConfigurableApplicationContext as a named ContextResource: resources are looked
 * up as beans by name, and close or remove shuts the context down, with remove first calling
 * setRemove(true) on each StageRuntimeAnnotationPostProcessor bean.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import com.g1.dcg.platform.context.ContextResource;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRuntimeAnnotationPostProcessor;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationContextResourceImpl implements ContextResource {
    private String name;
    private ConfigurableApplicationContext applicationContext;

    /**
     * A null context is accepted; remove and close then do nothing.
     */
    ApplicationContextResourceImpl(String name, ConfigurableApplicationContext applicationContext) {
        this.name = name;
        this.applicationContext = applicationContext;
    }

    public String getName() {
        return name;
    }

    /**
     * Spring's getBean throws if no bean has this name, rather than returning null.
     */
    public Object getResource(String name) {
        return applicationContext.getBean(name);
    }

    @Override
    public void remove(){
        if (applicationContext != null){
            try {
                // The flags are set before close, so they are already in place while the context
                // shuts down.
                for (StageRuntimeAnnotationPostProcessor postProcessor : applicationContext.getBeanFactory().getBeansOfType(StageRuntimeAnnotationPostProcessor.class).values()) {
                    postProcessor.setRemove(true);
                }
            } catch (NoSuchBeanDefinitionException e){ /*ok - don't worry*/ }
            // Reached even when the post-processor lookup throws, so the context is still closed.
            applicationContext.close();
        }
    }

    public void close() {
        if (applicationContext != null){
            applicationContext.close();
        }
    }

}
