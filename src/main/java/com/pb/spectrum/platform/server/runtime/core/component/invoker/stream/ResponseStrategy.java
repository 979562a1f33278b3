package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

/**
 * This interface defines different behaviors for when to return from
 * <code>MethodInvokerRunner</code> listener methods
 *
 */
public interface ResponseStrategy {

    /**
     * Returns the response to the method invoked on <code>MethodInvokerRunner</code> listener
     *
     * @param serializer
     *            method serializer
     * @param params
     *            parameters to pass to the method
     *
     * @throws Exception
     *            thrown if invocation attempt results in an error
     *
     * @return the object to be returned from the method call. If asynchronous,
     *         this is an <code>AsynchronousResult</code>, otherwise is the
     *         base class' generic result.
     */
    public Object getResponse(MethodSerializer serializer, Object[] params)
            throws Exception;

    /**
     * Closes and cleans up ths instance
     */
    public void close();

}
