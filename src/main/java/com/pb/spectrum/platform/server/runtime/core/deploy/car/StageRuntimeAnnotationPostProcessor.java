package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * A Bean Post Processor to register the stages with the StageRuntime and the ConfigurationService
 */
public class StageRuntimeAnnotationPostProcessor implements DestructionAwareBeanPostProcessor  {

    public static final String POST_PROCESSOR_NAME = "ApplicationContextResourceFactory.PostProcessor";
    public static final String STAGE_REGISTRATIONS = "ApplicationContextResourceFactory.StagesRegistrations";

    private StageRegistrationSupport stageRegistrar;
    private Set<StageMetadata> stages;
    private boolean remove = false;

    public void setStageRegistrationSupport(StageRegistrationSupport support) {
        this.stageRegistrar = support;
    }

    public void setStages(Set<StageMetadata> stages) {
        this.stages = stages;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    /**
     * Perform any processing needed on a stage bean before setting context properties
     * @param bean The bean
     * @param beanName The name of the bean
     * @return A reference to the bean (the original or a wrapped one)
     * @throws BeansException
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Perform any processing needed on a stage bean after setting context properties
     * @param bean The bean
     * @param beanName The name of the bean
     * @return A reference to the bean (the original or a wrapped one)
     * @throws BeansException
     */
    @SystemMethod
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        try {
            DataflowStage stage = bean.getClass().getAnnotation(DataflowStage.class);
            if (stage != null) {
                StageRegistration stageRegistration = stageRegistrar.registerStage(bean);
                stages.add(stageRegistration.getMetadata());
            }
            return bean;
        }
        catch (Exception e) {
            throw new StageRegistrationException("Error while registering stage: " + beanName, e);
        }
    }


    /**
     * @param bean The bean
     * @param beanName The name of the bean
     * @throws BeansException
     */
    @SystemMethod
    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        try {
            DataflowStage stage = bean.getClass().getAnnotation(DataflowStage.class);
            if (stage != null) {
                stageRegistrar.unregisterStage(bean, remove);
            }
        }
        catch (Exception e) {
            throw new StageRegistrationException("Error while unregistering stage: " + beanName, e);
        }
    }

    /**
     * Indicate whether the given bean instance requires destruction but needs to be managed by the container.
     *
     * @param bean The bean instance to check
     * @return <code>true</code> if the bean requires the destruction callback
     *         at shutdown but does not participate in the bean's normal Lifecycle.
     */
    @Override
    public boolean requiresDestruction(Object bean) {
        DataflowStage stage = bean.getClass().getAnnotation(DataflowStage.class);
        return (stage != null);
    }
}
