package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManagerFactory;
import com.g1.dcg.component.resource.ResourceManagerFactoryBean;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContextException;

/**
 * BeanPostProcessor implementation that sets ResourceManagerFactory in available ResourceManagerFactoryBeans.
 * Additionally, it closes the factory beans when the application context is terminating
 */
public class ResourceManagerFactoryBeanPostProcessor implements DestructionAwareBeanPostProcessor {

    /**
     * Factory used when setting RMF reference in ResourceManagerFactoryBean instances found in the
     * ApplicationContext.
     */
    private ResourceManagerFactory resourceManagerFactory;

    /**
     * Constructor that sets the factory used when setting RMF references in ResourceManagerFactoryBean instances
     * found in the ApplicationContext.
     *
     * @param resourceManagerFactory ResourceManagerFactory used to set ResourceManagerFactory references in
     * ResourceManagerFactoryBean instances
     */
    public ResourceManagerFactoryBeanPostProcessor(ResourceManagerFactory resourceManagerFactory) {
        this.resourceManagerFactory = resourceManagerFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String s) throws BeansException {
        if (bean instanceof ResourceManagerFactoryBean) {
            ResourceManagerFactoryBean resourceManagerFactoryBean = (ResourceManagerFactoryBean) bean;
            resourceManagerFactoryBean.setResourceManagerFactory(resourceManagerFactory);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object o, String s) throws BeansException {
        return o;
    }

    /**
     * Closes the factory bean when the application context is terminating.
     *
     * @param bean     bean that will be destroyed
     * @param beanName name of bean that will be destroyed
     * @throws BeansException if closing the factory bean throws an exception
     */
    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        if (bean instanceof ResourceManagerFactoryBean) {
            try {
                ResourceManagerFactoryBean factoryBean = (ResourceManagerFactoryBean) bean;
                factoryBean.close();
            } catch (ResourceException e) {
                throw new ApplicationContextException(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        return bean instanceof ResourceManagerFactoryBean;
    }
}
