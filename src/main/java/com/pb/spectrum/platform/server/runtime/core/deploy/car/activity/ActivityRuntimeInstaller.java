/*
 * Turns each ActivitySpecification carried by a RuntimeCarDeployment into an ActivityRegistration
 * and registers it with the process flow runtime manager. Uninstall removes the same activities by
 * name and type. Both setters must be called before install, because createRegistration resolves
 * each factory from the bean registry by the spec's factory id. A deployment whose specification
 * collection is null installs and uninstalls nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.activity;

import com.g1.dcg.activity.ActivityTemplateFactory;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterface;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;

import java.util.Collection;

/**
 * Installs activity factories that have been packaged as part of a RuntimeCarDeployment into the process flow
 * runtime manager.
 */
public class ActivityRuntimeInstaller
        implements Installer {
    private ProcessFlowRuntimeManager processFlowRuntimeManager;

    private BeanRegistry beanRegistry;

    public void setProcessFlowRuntimeManager(ProcessFlowRuntimeManager processFlowRuntimeManager) {
        this.processFlowRuntimeManager = processFlowRuntimeManager;
    }

    public void setBeanRegistry(BeanRegistry beanRegistry) {
        this.beanRegistry = beanRegistry;
    }

    @Override
    public boolean accepts(Object object) {
        // Only RuntimeCarDeployment objects are claimed. Install and uninstall cast without any
        // check of their own, and the assert fires only when assertions are enabled, so passing
        // another type ends in a ClassCastException.
        return (object instanceof RuntimeCarDeployment);
    }

    @Override
    @SystemMethod
    public void install(Object object) {
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;

        Collection<ActivitySpecification> activitySpecs = deployment.getActivitySpecifications();
        if (activitySpecs != null) {
            for (ActivitySpecification activitySpecification : activitySpecs) {
                ActivityRegistration activityRegistration = createRegistration(activitySpecification);
                // Registrations are made one at a time, so an exception part way through leaves
                // the earlier specs registered.
                processFlowRuntimeManager.register(activityRegistration, false);
            }
        }
    }

    @Override
    public void uninstall(Object object) {
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;

        Collection<ActivitySpecification> activitySpecs = deployment.getActivitySpecifications();
        if (activitySpecs != null) {
            for (ActivitySpecification activitySpecification : activitySpecs) {
                // Uses the same name and type that createRegistration copied into each
                // registration's ActivityMetadata at install time.
                processFlowRuntimeManager.unregister(activitySpecification.getName(), activitySpecification.getType());
            }
        }
    }

    /**
     * Copies the name and type into ActivityMetadata and the five capability flags into an
     * ActivityInterface, then attaches the factory bean.
     */
    private ActivityRegistration createRegistration(ActivitySpecification activitySpecification) {
        ActivityMetadata metadata = new ActivityMetadata();
        metadata.setName(activitySpecification.getName());
        metadata.setType(activitySpecification.getType());
        ActivityInterface activityInterface = new ActivityInterface();
        activityInterface.setDynamicInputs(activitySpecification.isAllowDynamicInput());
        activityInterface.setDynamicOutputs(activitySpecification.isAllowDynamicOutput());
        activityInterface.setSplitCapable(activitySpecification.isSplitCapable());
        activityInterface.setJoinCapable(activitySpecification.isJoinCapable());
        activityInterface.setRequireConfig(activitySpecification.isRequireConfig());
        metadata.setActivityInterface(activityInterface);
        ActivityRegistration registration = new ActivityRegistration();
        registration.setMetadata(metadata);
        // The factory id is the bean name recorded when the spec was built. The cast throws
        // ClassCastException if that bean is not an ActivityTemplateFactory.
        registration.setFactory((ActivityTemplateFactory) beanRegistry.getBean(activitySpecification.getFactoryId()));
        return registration;
    }
}
