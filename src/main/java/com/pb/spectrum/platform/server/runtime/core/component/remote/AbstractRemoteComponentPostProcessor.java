package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.RemoteComponent;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;

import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;

public abstract class AbstractRemoteComponentPostProcessor
    implements DestructionAwareBeanPostProcessor {

    /**
     * The Application context.
     */
    protected ApplicationContext applicationContext;

    /**
     * The aspect to operate on
     */
    protected RemoteComponentAspect aspect;

    /**
     * Instantiates a new Abstract remote component post processor.
     *
     * @param applicationContext the application context
     */
    AbstractRemoteComponentPostProcessor(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Gets metadata.
     *
     * @param fromBean the from bean
     * @return the metadata
     */
    protected RemoteBeanMetadata getMetadata(Object fromBean) {
        RemoteComponent rc = fromBean.getClass().getAnnotation(RemoteComponent.class);

        RemoteBeanMetadata metadata = new RemoteBeanMetadata();
        metadata.setBeanClass(fromBean.getClass());
        metadata.setModule(rc.module());
        metadata.setName(rc.name());
        metadata.setThreadsafe(rc.threadsafe());
        return metadata;
    }

    /**
     * Gets aspect.
     *
     * @return the aspect
     */
    protected RemoteComponentAspect getAspect() {
        if (aspect == null) {
            aspect =
                (RemoteComponentAspect) applicationContext.getBean(
                    RemoteComponentPostProcessor.REMOTE_COMPONENT_ASPECT_NAME
                );
        }
        return aspect;
    }

}
