/*
 * Produces each response by invoking the method directly on the wrapped target in the calling
 * thread, with nothing to release on close.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

public class SynchronousResponseStrategy implements ResponseStrategy {

    private Object target;

    SynchronousResponseStrategy(Object target) {
        this.target = target;
    }

    @Override
    public Object getResponse(MethodSerializer serializer, Object[] params) throws Exception {
        return serializer.invoke(target, params);
    }

    @Override
    public void close() {}
}
