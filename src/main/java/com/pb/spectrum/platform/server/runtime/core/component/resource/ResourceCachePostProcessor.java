/*
 * Spring bean post-processor that, before each bean's initialization callbacks run, hands the
 * application context and that bean to the AspectJ ResourceCacheAspect instance. Beans pass
 * through unchanged in both phases.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import org.aspectj.lang.Aspects;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;

public class ResourceCachePostProcessor implements BeanPostProcessor {

    private ResourceCacheAspect aspect;
    private ApplicationContext ctx;

    public ResourceCachePostProcessor(ApplicationContext ctx) {
        // Aspects.aspectOf fetches the aspect instance that AspectJ already holds, so every bean
        // processed here is reported to that same instance.
        aspect = (ResourceCacheAspect)Aspects.aspectOf(ResourceCacheAspect.class);
        this.ctx = ctx;
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        aspect.setRefCountContext(ctx, bean);
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
