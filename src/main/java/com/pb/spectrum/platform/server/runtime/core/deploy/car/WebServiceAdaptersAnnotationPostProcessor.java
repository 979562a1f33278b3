/*
 * Spring bean post-processor that registers beans annotated as web service input or output adapter
 * factories with the REST adapter runtime manager before initialization, and unregisters them
 * before destruction. requiresDestruction applies the same annotation checks, so Spring calls the
 * destruction callback only for such beans. A bean carrying both annotations is registered and
 * unregistered as both kinds. The manager must be injected through the setter before any annotated
 * bean is processed.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platformsdk.webservice.InputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceInputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceOutputAdapterFactory;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class WebServiceAdaptersAnnotationPostProcessor implements DestructionAwareBeanPostProcessor {

    private RESTAdapterRuntimeManager adapterRuntimeManager;

    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }


    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // The casts assume an annotated bean implements the matching factory interface. Any
        // failure, a ClassCastException included, is wrapped in StageRegistrationException naming
        // the bean, which aborts its creation.
        try {
            WebServiceInputAdapterFactory inputAdapterFactory = bean.getClass().getAnnotation(WebServiceInputAdapterFactory.class);
            if( inputAdapterFactory != null ) {
                adapterRuntimeManager.register((InputAdapterFactory)bean);
            }

            WebServiceOutputAdapterFactory outputAdapterFactory = bean.getClass().getAnnotation(WebServiceOutputAdapterFactory.class);
            if( outputAdapterFactory != null ) {
                adapterRuntimeManager.register((OutputAdapterFactory)bean);
            }
            // The original bean is returned unchanged, so no proxy replaces it.
            return bean;
        }
        catch (Exception e) {
            throw new StageRegistrationException("Error while registering web service input/output adapters: " + beanName, e);
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // No work after initialization, because registration already happened in the
        // before-initialization callback.
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        // Mirrors the registration checks so each kind registered earlier is removed. Failures are
        // wrapped the same way.
        try {
            WebServiceInputAdapterFactory inputAdapterFactory = bean.getClass().getAnnotation(WebServiceInputAdapterFactory.class);
            if( inputAdapterFactory != null ) {
                adapterRuntimeManager.unregister((InputAdapterFactory)bean);
            }

            WebServiceOutputAdapterFactory outputAdapterFactory = bean.getClass().getAnnotation(WebServiceOutputAdapterFactory.class);
            if( outputAdapterFactory != null ) {
                adapterRuntimeManager.unregister((OutputAdapterFactory)bean);
            }
        }
        catch (Exception e) {
            throw new StageRegistrationException("Error while unregistering web service input/output adapters: " + beanName, e);
        }
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        WebServiceInputAdapterFactory inputAdapterFactory = bean.getClass().getAnnotation(WebServiceInputAdapterFactory.class);
        WebServiceOutputAdapterFactory outputAdapterFactory = bean.getClass().getAnnotation(WebServiceOutputAdapterFactory.class);
        // Returning false stops Spring from calling postProcessBeforeDestruction for beans without
        // either annotation.
        return (inputAdapterFactory != null || outputAdapterFactory != null );
    }
}
