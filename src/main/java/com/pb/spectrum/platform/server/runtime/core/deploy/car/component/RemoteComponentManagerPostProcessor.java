/*
 * Gives each RemoteComponentManager bean a ResourceManager before that bean is initialized, but
 * only if it has none yet. The ResourceManager is built by a ResourceManagerFactoryBean from
 * metadata describing the component's class, name, module and thread safety. The component class
 * is loaded through the injected class loader, so the class loader, resource manager factory and
 * application context must all be set before such beans are processed. Other beans pass through
 * unchanged, and the after-initialization and destruction hooks do nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.component;

import com.g1.dcg.component.remote.RemoteComponentManager;
import com.g1.dcg.component.resource.RemoteComponentResourceMetadata;
import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.component.resource.ResourceManagerFactory;
import com.g1.dcg.component.resource.ResourceManagerFactoryBean;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationContextException;

/**
 * A BeanPostProcessor that detects RemoteComponentManagers and loads the associated resource manager if necessary.
 *
 */
public class RemoteComponentManagerPostProcessor implements DestructionAwareBeanPostProcessor,
        ApplicationContextAware {
    private ApplicationContext applicationContext;
    /**
     * Used only to resolve the component class name; a name it cannot load ends in a
     * ClassNotFoundException, which is wrapped below.
     */
    private ClassLoader classLoader;

    private ResourceManagerFactory resourceManagerFactory;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setResourceManagerFactory(ResourceManagerFactory resourceManagerFactory) {
        this.resourceManagerFactory = resourceManagerFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Running before initialization means the manager already holds its resource manager when
        // its own init callbacks run.
        if (bean instanceof RemoteComponentManager) {
            try {
                RemoteComponentManager remoteComponentManager = (RemoteComponentManager) bean;
                ResourceManagerFactoryBean resourceManagerFactoryBean = new ResourceManagerFactoryBean();
                resourceManagerFactoryBean.setApplicationContext(applicationContext);

                // A manager that already has a resource manager keeps it; nothing is built or
                // replaced.
                if (!remoteComponentManager.hasResourceManager()) {
                    resourceManagerFactoryBean.setResourceManagerFactory(resourceManagerFactory);

                    RemoteComponentResourceMetadata resourceMetadata = new RemoteComponentResourceMetadata();
                    Class<?> componentClass =
                            classLoader.loadClass(remoteComponentManager.getComponentClassname());
                    resourceMetadata.setComponentClass(componentClass);
                    resourceMetadata.setName(remoteComponentManager.getName());
                    resourceMetadata.setModule(remoteComponentManager.getModule());
                    resourceMetadata.setThreadsafe(remoteComponentManager.isThreadsafe());
                    resourceManagerFactoryBean.setResourceMetadata(resourceMetadata);

                    // Calling getObject directly builds the resource manager here, outside the
                    // container's own FactoryBean handling.
                    ResourceManager resourceManager = resourceManagerFactoryBean.getObject();
                    remoteComponentManager.setResourceManager(resourceManager);
                }
            } catch (Exception e) {
                // Any failure, including an unloadable class, is rethrown as
                // ApplicationContextException, which aborts creation of that bean.
                throw new ApplicationContextException("Exception while creating resource", e);
            }
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {

    }

    @Override
    public boolean requiresDestruction(Object bean) {
        // Returning false means Spring never calls postProcessBeforeDestruction for any bean, so
        // this class does no cleanup of the resource managers it sets.
        return false;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
