/*
 * Hooks into the Spring bean lifecycle so that file servers are registered and unregistered
 * automatically. After a bean is initialized, if its class carries the StreamServer annotation,
 * the bean is cast to FileServer and handed to the runtime manager. Before such a bean is
 * destroyed, it is unregistered again. requiresDestruction applies the same annotation test, so
 * Spring only calls the destruction hook for these beans. An annotated class must implement
 * FileServer, or the cast fails with ClassCastException.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamServer;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class FileServerPostProcessor implements DestructionAwareBeanPostProcessor {

    private FileServerRuntimeManager fileServerRuntimeManager;

    public FileServerPostProcessor(FileServerRuntimeManager fileServerRuntimeManager) {
        this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Returned unchanged; registration waits for the after-initialization hook so the server
        // is fully initialized first.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        StreamServer streamServer = bean.getClass().getAnnotation(StreamServer.class);
        if(streamServer != null) {
            fileServerRuntimeManager.registerFileServer((FileServer) bean);
        }
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        StreamServer streamServer = bean.getClass().getAnnotation(StreamServer.class);
        if(streamServer != null) {
            fileServerRuntimeManager.unregisterFileServer((FileServer) bean);
        }
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        StreamServer streamServer = bean.getClass().getAnnotation(StreamServer.class);
        return streamServer != null;
    }
}
