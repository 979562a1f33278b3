package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceFileOverrideManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ResourceManagerIdentifier;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.SingletonResourceManagerImpl;

import java.util.Properties;

import org.jfree.util.Log;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.ApplicationContext;

public class DeployedRemoteComponentPostProcessor
    extends AbstractRemoteComponentPostProcessor {

    private ProductResourceRuntimeManager productResourceRuntimeManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private ProductSecurityManager productSecurityManager;
    private ProductResourceFileOverrideManager productResourceFileOverrideManager;
    private String productName;
    private String clusterNodeId;

    /**
     * Instantiates a new Deployed remote component post processor.
     *
     * @param productName               the product name
     * @param clusterNodeId             the cluster node identifier
     * @param applicationContext        the application context
     * @param productResourceRuntimeManager the product resource runtime manager
     * @param productResourceConfigurationProvider the product resource configuration provider
     * @param productSecurityManager    the product security manager
     * @param productResourceFileOverrideManager the product resource file override manager
     */
    public DeployedRemoteComponentPostProcessor(
            String productName,
            String clusterNodeId,
            ApplicationContext applicationContext,
            ProductResourceRuntimeManager productResourceRuntimeManager,
            ProductResourceConfigurationProvider productResourceConfigurationProvider,
            ProductSecurityManager productSecurityManager,
            ProductResourceFileOverrideManager productResourceFileOverrideManager) {
        super(applicationContext);

        this.productName = productName;
        this.clusterNodeId = clusterNodeId;
        this.productResourceRuntimeManager = productResourceRuntimeManager;
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
        this.productSecurityManager = productSecurityManager;
        this.productResourceFileOverrideManager = productResourceFileOverrideManager;
    }

    /**
     * Post process before destruction of bean.  Cleans up the method invoker on the component.
     *
     * @param bean     the bean
     * @param beanName the bean name
     * @throws BeansException the beans exception
     */
    public void postProcessBeforeDestruction(
        Object bean,
        String beanName
    ) throws BeansException {
        MethodInvoker invoker = getAspect().removeMethodInvoker(bean);
        if (invoker != null) {
            try {
                invoker.close();
            }
            catch (Exception e) {
                Log.error("Error closing method invoker for " + bean, e);
            }
        }
    }

    /**
     * Requires destruction boolean, true if referencing a method invoker.
     *
     * @param bean the bean
     * @return the boolean
     */
    public boolean requiresDestruction(Object bean) {
        MethodInvoker invoker = getAspect().getMethodInvoker(bean);
        return invoker != null;
    }

    /**
     * Post process before initialization object.  Creates a ResourceManager with a MethodInvoker for this bean.
     *
     * @param bean     the bean
     * @param beanName the bean name
     * @return the object
     * @throws BeansException the beans exception
     */
    public Object postProcessBeforeInitialization(Object bean, String beanName)
        throws BeansException {

        RemoteComponent rc = bean.getClass().getAnnotation(RemoteComponent.class);

        if (rc == null) {
            return bean;
        }

        Properties properties;
        if (this.applicationContext.containsBean("Resource.Properties")) {
            properties = (Properties) this.applicationContext.getBean("Resource.Properties");
        } else {
            properties = new Properties();
        }

        try {

            RemoteBeanMetadata metadata = getMetadata(bean);
            ModuleInfo moduleInfo = (ModuleInfo)this.applicationContext.getBean("CAR.ModuleInfo");
            MethodInvokerFactory methodInvokerFactory = (MethodInvokerFactory)this.applicationContext.getBean("CAR.MethodInvokerFactory");

            SingletonResourceManagerImpl resourceManager = new SingletonResourceManagerImpl(
                    this.productName,
                    beanName,
                    bean,
                    properties,
                    moduleInfo,
                    metadata,
                    this.clusterNodeId,
                    getAspect(),
                    methodInvokerFactory,
                    this.productResourceConfigurationProvider,
                    this.productSecurityManager,
                    this.productResourceFileOverrideManager);

            resourceManager.initialize();

            // register with product runtime
            this.productResourceRuntimeManager.register(new ResourceManagerIdentifier(this.productName, metadata.getModule()), resourceManager);

            return bean;

        } catch (ProductResourceConfigurationException | ProductResourceRuntimeException e) {

            throw new BeanInitializationException(
                "Error initializing deployed remote component " + beanName,
                e
            );
        }
    }

    /**
     * Post process after initialization object.  Returns the input bean.
     *
     * @param bean     the bean
     * @param beanName the bean name
     * @return the object
     * @throws BeansException the beans exception
     */
    public Object postProcessAfterInitialization(Object bean, String beanName)
        throws BeansException {
        return bean;
    }


}
