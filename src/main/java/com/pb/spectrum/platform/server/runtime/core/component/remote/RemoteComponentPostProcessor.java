package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

import org.jfree.util.Log;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextException;

public class RemoteComponentPostProcessor extends AbstractRemoteComponentPostProcessor {
    /**
     * The constant REMOTE_COMPONENT_ASPECT_NAME.
     */
    public static final String REMOTE_COMPONENT_ASPECT_NAME = "remoteComponentAspect";

    /**
     * The Application context.
     */
    protected ApplicationContext applicationContext;

    /**
     * The Max active.
     */
    protected int maxActive;

    protected VMInfo vmInfo;

    private String productName;

    /**
     * Instantiates a new Remote component post processor.
     *
     * @param product            the product
     * @param applicationContext the application context
     * @param maxActive          the max active
     * @param vmInfo the VM information
     */
    public RemoteComponentPostProcessor(
        String product,
        ApplicationContext applicationContext,
        int maxActive,
        VMInfo vmInfo
    ) {
        super(applicationContext);

        assert maxActive > 0 : "maxActive must be greater than 0";

        this.productName = product;
        this.applicationContext = applicationContext;
        this.maxActive = maxActive;
        this.vmInfo = vmInfo;
    }

    /**
     * Post process before initialization.  If the bean contains a RemoteComponent annotation, create a method invoker
     * for the remote component and set it on the remote component (for later reference by the RemoteComponent delegate
     * attached to it via the RemoteComponentAspect).
     *
     * @param bean                       the bean being processed.
     * @param beanName                   the name of the bean in the spring application context.
     * @return bean
     * @throws BeansException if it could not create the method invoker.
     */
    public Object postProcessBeforeInitialization(
        Object bean,
        String beanName
    )
        throws BeansException {

        RemoteComponent rc = bean.getClass().getAnnotation(RemoteComponent.class);

        if (rc == null) {
            return bean;
        }

        String instanceId;
        if (this.applicationContext.containsBean("Resource.ID")) {

            instanceId = (String) this.applicationContext.getBean("Resource.ID");
        }
        else {
            instanceId = rc.name();
        }

        RemoteBeanMetadata metadata = null;

        if (this.applicationContext.containsBean("Remote.Component.Metadata")) {
            metadata = (RemoteBeanMetadata) this.applicationContext.getBean("Remote.Component.Metadata");
        }

        metadata = getMetadata(bean, metadata);
        initializeRemoteComponent(instanceId, beanName, bean, metadata);
        return bean;

    }

    /**
     * Post process before destruction.  Releases the method invoker associated with the given bean (if any).
     * Errors while closing the invoker are logged.
     *
     * @param bean     The bean being destroyed.
     * @param beanName The name of the bean being destroyed in the application context.
     * @throws BeansException the beans exception
     */
    public void postProcessBeforeDestruction(
        Object bean,
        String beanName
    )
        throws BeansException {
        // free up the invoker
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
     * Requires destruction, true if bean has a method invoker associated with it.
     *
     * @param bean the bean
     * @return true boolean
     */
    public boolean requiresDestruction(Object bean) {
        MethodInvoker invoker = getAspect().getMethodInvoker(bean);
        return invoker != null;
    }

    private void initializeRemoteComponent(
        String instanceId,
        String beanName,
        Object bean,
        RemoteBeanMetadata metadata
    ) throws BeansException {

        Properties props;
        // check for properties in the spring context.
        if (this.applicationContext.containsBean("Resource.Properties")) {
            props = (Properties) this.applicationContext.getBean("Resource.Properties");
        }
        else {
            props = new Properties();
        }

        ModuleInfo moduleInfo = (ModuleInfo)this.applicationContext.getBean("CAR.ModuleInfo");
        MethodInvokerFactory invokerFactory =
                (MethodInvokerFactory) this.applicationContext.getBean("CAR.MethodInvokerFactory");

        try {
            MethodInvoker invoker = invokerFactory.create(
                instanceId,
                productName,
                moduleInfo,
                metadata,
                props,
                this.maxActive,
                this.vmInfo
            );

            getAspect().setMethodInvoker(invoker, bean);
        }
        catch (Exception e) {
            throw new ApplicationContextException("Error creating method invoker for bean " + beanName, e);
        }
    }

    /**
     * Gets metadata.  This allows subclasses to override the values.
     *
     * @param fromBean  the from bean
     * @param overrides name and module overrides, may be null
     * @return the metadata
     */
    protected RemoteBeanMetadata getMetadata(
        Object fromBean,
        RemoteBeanMetadata overrides
    ) {

        RemoteBeanMetadata metadata = getMetadata(fromBean);

        if (overrides != null) {
            if (overrides.getName() != null) {
                metadata.setName(overrides.getName());
            }
            if (overrides.getModule() != null) {
                metadata.setModule(overrides.getModule());
            }
        }

        return metadata;
    }

    /**
     * Gets aspect.
     *
     * @return the aspect
     */
    @Override
    protected RemoteComponentAspect getAspect() {
        if (aspect == null) {
            aspect = (RemoteComponentAspect) applicationContext.getBean(REMOTE_COMPONENT_ASPECT_NAME);
        }
        return aspect;
    }

}
