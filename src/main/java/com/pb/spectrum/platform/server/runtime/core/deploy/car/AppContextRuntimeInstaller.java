package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;

import org.springframework.context.ApplicationContext;

/**
 * SPRING Deployer for CAR files.
 */
public class AppContextRuntimeInstaller implements Installer {

    /**
     * Registry that deployed application contexts are registered with.
     */
    private BeanRegistry beanRegistry;

    /**
     * Sets the registry used in this runtime.
     *
     * @param registry the bean registry
     */
    public void setBeanRegistry(BeanRegistry registry) {
        this.beanRegistry = registry;
    }

    @Override
    public boolean accepts(Object deployable) {
        return (deployable instanceof CarDeployment);
    }

    /**
     * Registers the deployment's application context with the registry.
     */
    @Override
    public void install(Object deployable) {
        assert deployable instanceof CarDeployment;
        CarDeployment deployment = (CarDeployment) deployable;
        ApplicationContext context = deployment.getAppContext();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            beanRegistry.register(context);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Removes the deployment's application context from the registry.
     */
    @Override
    public void uninstall(Object deployable) {
        assert deployable instanceof CarDeployment;
        CarDeployment deployment = (CarDeployment) deployable;
        ApplicationContext context = deployment.getAppContext();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            beanRegistry.unregister(context);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
