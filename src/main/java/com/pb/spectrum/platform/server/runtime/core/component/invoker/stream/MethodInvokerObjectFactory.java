/*
 * Supplies MethodInvoker instances to a commons-pool object pool. Each new pooled object comes
 * from the wrapped RemoteComponentBean, and a destroyed object is closed. Both lifecycle methods
 * are synchronized on the factory, so creation and destruction never overlap for one factory.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.RemoteComponentBean;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * A poolable object factory of MethodInvokers. Used when one does not know how many concurrent requests will be
 * submitted to a MethodInvoker.
 * 
 */
public class MethodInvokerObjectFactory extends BasePoolableObjectFactory<MethodInvoker> {

    private static final Log log = LogFactory.getLog(MethodInvokerObjectFactory.class);

    /**
     * Shared by every invoker this factory makes; set once in the constructor.
     */
    private RemoteComponentBean remoteComponentBean;

    public MethodInvokerObjectFactory(RemoteComponentBean remoteComponentBean) {
        this.remoteComponentBean = remoteComponentBean;
    }

    @Override
    public synchronized MethodInvoker makeObject() {
        if (log.isDebugEnabled()) {
         log.debug("makeObject()");
        }
        // Makes a fresh invoker on each call, with no caching here.
        return remoteComponentBean.createMethodInvoker();
    }

    @Override
    public synchronized void destroyObject(MethodInvoker o) throws Exception {
        if (log.isDebugEnabled()) {
           log.debug("destroyObject()");
        }
        super.destroyObject(o);
        // Runs after the base class hook, so if that hook throws, close is not reached.
        o.close();
    }

}
