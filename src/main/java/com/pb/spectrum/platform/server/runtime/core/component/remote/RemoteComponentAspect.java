package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.ComponentFailureException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * The Remote Component Aspect, finds all methods declared from classes annotated with @RemoteComponent and delegates
 * their processing to a MethodInvoker.
 */
@Aspect
public class RemoteComponentAspect {
    private static final Log log = LogFactory.getLog(RemoteComponentAspect.class);

    private boolean allowContinuedProcessingOnFailedComponent = true;

    public void setAllowContinuedProcessingOnFailedComponent(boolean allowContinuedProcessingOnFailedComponent) {
        this.allowContinuedProcessingOnFailedComponent = allowContinuedProcessingOnFailedComponent;
    }

    private static final String REMOTE_COMPONENT_CLASS = "com.g1.dcg.component.remote.RemoteComponent";

    public interface MethodInvokerWrapper {
        MethodInvoker getMethodInvoker();

        void setMethodInvoker(MethodInvoker invoker);

        MethodInvoker removeMethodInvoker();
    }

    /**
     * Sets the invoker on the bean
     *
     * @param invoker the invoker
     * @param onBean  the on bean
     */
    public void setMethodInvoker(MethodInvoker invoker, Object onBean) {
        if (onBean instanceof MethodInvokerWrapper) {
            ((MethodInvokerWrapper) onBean).setMethodInvoker(invoker);
        }
    }

    /**
     * Gets the method invoker from the bean
     *
     * @param fromBean bean to get invoker from
     * @return method invoker
     */
    public MethodInvoker getMethodInvoker(Object fromBean) {
        MethodInvoker invoker = null;
        if (fromBean instanceof MethodInvokerWrapper) {
            invoker = ((MethodInvokerWrapper) fromBean).getMethodInvoker();
        }
        return invoker;
    }

    /**
     * Removes the method invoker from the bean
     *
     * @param fromBean bean to remove invoker from
     * @return method invoker
     */
    public MethodInvoker removeMethodInvoker(Object fromBean) {
        MethodInvoker invoker = null;
        if (fromBean instanceof MethodInvokerWrapper) {
            invoker = ((MethodInvokerWrapper) fromBean).removeMethodInvoker();
        }
        return invoker;
    }

    @DeclareMixin("@com.g1.dcg.component.remote.RemoteComponent *")
    public static MethodInvokerWrapper createDelegate(Object bean) {
        // create a delegate based on the component
        return new MethodInvokerWrapperImpl(bean);
    }

    /**
     * Around advice on executeRemoteMethod methods.  Calls the wrapped method.
     *
     * @param pjp The AspectJ proceeding join point.
     * @return Whatever the join point returns.
     * @throws Throwable whenever the join point throws one.
     */
    @Around("executeRemoteMethod()")
    public Object aroundExecuteRemoteMethods(ProceedingJoinPoint pjp) throws Throwable {
        Signature signature = pjp.getSignature();

        Method method = ((MethodSignature) signature).getMethod();
        Object bean = pjp.getTarget();

        MethodInvoker invoker = ((MethodInvokerWrapper) bean).getMethodInvoker();

        if (invoker == null) {
            throw new IllegalStateException("No Method invoker set on " + bean);
        }

        try {
            // call the method invoker with the given arguments
            return invoker.invoke(method, pjp.getArgs());
        } catch (RemoteComponentWrappedException e) {
            throw e.getCause();
        } catch (Throwable t) {
            if (this.allowContinuedProcessingOnFailedComponent) {
                throw new ComponentFailureException(t);
            }

            throw t;
        }
    }

    /**
     * No-op.
     *
     * @param pjp The AspectJ proceeding join point.  Ignored.
     * @return null
     * @throws Throwable never will.
     */
    @Around("remoteStaticInitializer()")
    public Object aroundRemoteStaticInitializers(ProceedingJoinPoint pjp) throws Throwable {
        return null;
    }

    /**
     * No-op.
     *
     * @param bean the currently constructing object.  Ignored.
     * @return null.
     */
    @Around("executeNewRemoteComponent(bean)")
    public Object aroundConstructor(Object bean) {
        return null;
    }

    /**
     * Pointcut which targets executing a new Remote component.
     *
     * @param bean the bean being constructed
     */
    @Pointcut("execution(new(..)) && target(bean) && remoteComponent()")
    public void executeNewRemoteComponent(Object bean) {
    }

    /**
     * Pointcut that targets all method executions on remote components except finalize.
     */
    @Pointcut("execution(* *.*(..)) && !executeLocalMethod() && remoteComponent()")
    public void executeRemoteMethod() {
    }

    /**
     * Pointcut that targets all static initialization blocks for a class annotated with @RemoteComponent
     */
    @Pointcut("staticinitialization(*) && remoteComponent()")
    public void remoteStaticInitializer() {
    }

    /**
     * Execute local method pointcut.
     */
    @Pointcut("execution(void *.finalize()) && remoteComponent()")
    public void executeLocalMethod() {
    }

    /**
     * Pointcut for all classes annotated with @RemoteComponent
     */
    @Pointcut("@within(com.g1.dcg.component.remote.RemoteComponent)")
    public void remoteComponent() {
    }

    /**
     * A delegate which implements the AspectJ declare mixin.  Methods are declared on every class that is annotated
     * with @RemoteComponent
     */
    public static class MethodInvokerWrapperImpl implements MethodInvokerWrapper {
        private Object bean;
        private MethodInvoker invoker;

        /**
         * Creates the delegate.
         *
         * @param bean the bean instance this mixin delegate is being mixed into.
         */
        public MethodInvokerWrapperImpl(Object bean) {
            this.bean = bean;
        }

        /**
         * Gets method invoker.
         *
         * @return the method invoker
         */
        public MethodInvoker getMethodInvoker() {
            return invoker;
        }

        /**
         * Sets method invoker.
         *
         * @param invoker the invoker
         */
        public void setMethodInvoker(MethodInvoker invoker) {
            if (log.isDebugEnabled()) {
                log.debug("Setting invoker to " + bean);
            }
            this.invoker = invoker;
        }

        /**
         * Remove method invoker
         *
         * @return the method invoker
         */
        public MethodInvoker removeMethodInvoker() {
            if (log.isDebugEnabled()) {
                log.debug("Removing Invoker from " + bean);
            }
            MethodInvoker localMethodInvoker = this.invoker;
            this.invoker = null;
            return localMethodInvoker;
        }
    }

}
