/*
 * Builds an ActivitySpecification for each bean whose runtime class carries
 * ActivityFactoryMetadata, once Spring has finished initializing that bean. Each specification
 * copies the annotation's flags and input and output lists. The accumulated list is read through
 * getActivitySpecifications, so it is complete only after the context has initialized every bean.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.activity;

import com.g1.dcg.activity.ActivityFactoryMetadata;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * A BeanPostProcessor that finds all beans annotated with ActivityFactoryMetadata and creates a specification that can
 * be used to register the activity with the process flow runtime manager.
 */
public class ActivityFactoryPostProcessor
        implements BeanPostProcessor {
    /**
     * Grows by one entry per annotated bean; the getter returns this same mutable list rather than
     * a copy.
     */
    private List<ActivitySpecification> activitySpecs = new ArrayList<ActivitySpecification>();

    public List<ActivitySpecification> getActivitySpecifications() {
        return activitySpecs;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        ActivityFactoryMetadata metadata;
        // The assignment inside the condition reads the annotation once; beans without it are
        // returned untouched.
        if ((metadata = bean.getClass().getAnnotation(ActivityFactoryMetadata.class)) != null) {
            ActivitySpecification spec = new ActivitySpecification();
            // The bean name doubles as the factory id, so the factory bean can later be fetched
            // from a registry under that name.
            spec.setFactoryId(beanName);
            // Only the bean named genericActivityFactory gets a different activity name,
            // "generic"; every other bean name is used as the name unchanged.
            if (beanName.equals("genericActivityFactory")) {
                spec.setName("generic");
            } else {
                spec.setName(beanName);
            }
            spec.setType(metadata.type());
            spec.setAllowDynamicInput(metadata.dynamicInput());
            spec.setAllowDynamicOutput(metadata.dynamicOutput());
            spec.setSplitCapable(metadata.split());
            spec.setJoinCapable(metadata.join());
            spec.setRequireConfig(metadata.requireConfig());
            spec.setInputs(Arrays.asList(metadata.inputs()));
            spec.setOutputs(Arrays.asList(metadata.outputs()));
            activitySpecs.add(spec);
        }
        return bean;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
