/*
 * Spring post-processor that ties the lifecycle of every WebserviceAuthenticationConfiguration
 * bean to a WebAuthenticationManager. When such a bean finishes initialization it is registered
 * with the manager, and when the container destroys it, it is unregistered. All other beans pass
 * through untouched. The manager arrives through the constructor or the setter and must be set
 * before any matching bean initializes or is destroyed.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.security;

import com.g1.dcg.server.security.web.WebAuthenticationManager;
import com.pb.spectrum.api.security.WebserviceAuthenticationConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Registers WebserviceAuthenticationConfiguration beans with the WebAuthenticationManager
 * and unregisters them on destruction.
 */
public class WebserviceAuthenticationPostProcessor 
	implements DestructionAwareBeanPostProcessor
{
    private final static Logger logger = 
        LoggerFactory.getLogger(WebserviceAuthenticationPostProcessor.class);

    /**
     * Shared target for every register and unregister call; it stays null when the no-argument
     * constructor is used until the setter runs.
     */
    private WebAuthenticationManager webserviceAuthenticationManager;

    public WebserviceAuthenticationPostProcessor() {
    }
    
    public WebserviceAuthenticationPostProcessor(WebAuthenticationManager mgr) {
        setWebServiceAuthenticationManager(mgr);
    }
    
	public void setWebServiceAuthenticationManager(
			WebAuthenticationManager mgr) {
        webserviceAuthenticationManager = mgr;
    }

	/**
	 * Registration waits for the after-initialization callback, so the configuration is fully
	 * initialized before the manager sees it.
	 */
	@Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
            throws BeansException {
        return bean;
    }

	@Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
	    // The bean is returned unchanged whether or not it was registered, so no proxy or wrapper
	    // replaces it in the container.
	    if (bean instanceof WebserviceAuthenticationConfiguration) {
	    	register((WebserviceAuthenticationConfiguration)bean);
        }
        return bean;
    }

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName)
			throws BeansException {
		if (bean instanceof WebserviceAuthenticationConfiguration) {
            unregister((WebserviceAuthenticationConfiguration)bean);
        }
	}

	/**
	 * Spring invokes postProcessBeforeDestruction only for beans where this returns true, so this
	 * check must stay in step with the one in that method.
	 */
	@Override
    public boolean requiresDestruction(Object bean) {
        return (bean instanceof WebserviceAuthenticationConfiguration);
    }

    
    private void unregister(WebserviceAuthenticationConfiguration config) { 
        logger.debug("Unregistering WebserviceAuthenticationConfiguration");
        webserviceAuthenticationManager.unregister(config);
    }
    
    private void register(WebserviceAuthenticationConfiguration config) {
        logger.debug("Registering WebserviceAuthenticationConfiguration");
        webserviceAuthenticationManager.register(config);
    }	
}
