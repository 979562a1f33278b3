package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;
import com.pb.spectrum.platform.server.runtime.core.util.IdentitySet;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.DeclarePrecedence;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Aspect to close closable resources on exit
 */
@Aspect
@DeclarePrecedence("com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceCacheAspect, com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect")
public class ResourceCacheAspect {

    private static final Log log = LogFactory.getLog(ResourceCacheAspect.class);

    private static final String CONTEXT_CLASS = "org.springframework.context.support.AbstractApplicationContext+";
    private static final String REMOTE_ANNO_CLASS = "com.g1.dcg.component.remote.RemoteComponent";
    private static final String DYNAMIC_STAGE_CLASS = "com.g1.dcg.stage.DynamicStage+";
    private static final String DATAFLOW_CLASS = "com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow+";

    /**
     * Fill in context on ReferencedBean instances after bean is created
     *
     * @param ctx      RefCountContext context
     * @param onBean instance receiving the setting
     */
    public void setRefCountContext(ApplicationContext ctx, Object onBean) {
        if (ctx instanceof RefCountContext && onBean instanceof ReferencedBean) {
            ((ReferencedBean)onBean).setContext((RefCountContext) ctx);
        }
    }

    @DeclareMixin(DATAFLOW_CLASS)
    public static ReferencedBeanCache createCache() {
        return new ReferencedBeanCacheImpl();
    }

    @DeclareMixin(CONTEXT_CLASS)
    public static RefCountContext createRefCountContext(AbstractApplicationContext ctx) {
        return  new RefCountContextImpl(ctx);
    }

    @DeclareMixin("@" + REMOTE_ANNO_CLASS + " *")
    public static ReferencedBean createRemoteComponentRefBean(Object remoteComponent) {
        return new ReferencedBeanImpl(remoteComponent);
    }

    @DeclareMixin(DYNAMIC_STAGE_CLASS)
    public static ReferencedBean createStageRefBean(Object stage) {
        return new ReferencedBeanImpl(stage);
    }

    

    /**
     * Intercept calls to AbstractApplicationContext.close() and let the RefCountContext decide when to close
     */
    @Around("executeCloseContext(ctx)")
    public void shutdownRefCountContext(ProceedingJoinPoint pjp, AbstractApplicationContext ctx) {
        RefCountContext refCountCtx = (RefCountContext) ctx;
        refCountCtx.shutdown();
    }

    /**
     * Starting at StageRunner execution add bean referenced by a monitored methods and store in the dataflow's cache
     */
    @Before("cflow(executeStageRunner(runner)) && monitoredMethod() && target(bean)")
    public void addToCache(StageRunner runner, Object bean) throws Throwable {
        addBeanToCache(bean, runner);
    }

    /**
     * Init cache and process flow and then cleanup cache
     */
    @Around("execution(* " + DATAFLOW_CLASS + ".run(java.util.Map)) && target(dataflow)")
    public void executeDataflow(ProceedingJoinPoint pjp, Dataflow dataflow) throws Throwable {
        ReferencedBeanCache cache = (ReferencedBeanCache) dataflow;
        cache.init();
        try {
            pjp.proceed();
        } finally {
            cache.close();
        }
    }

    private void addBeanToCache(Object bean, StageRunner runner) {
        if (bean instanceof ReferencedBean) {
            ReferencedBean refBean = (ReferencedBean) bean;
            ReferencedBeanCache cache = (ReferencedBeanCache)runner.getDataflow();
            cache.addBean(refBean);
        } else {
            log.error("Wrong bean type passed to cache: " + bean);
        }
    }
    
    /**
     * Execution of the refresh method on an {@link AbstractApplicationContext}
     */
    @Pointcut("execution(* " + CONTEXT_CLASS + ".refresh()) && target(ctx)")
    public void executeRefreshContext(AbstractApplicationContext ctx) { }


    /**
     * Execution of the close method on an {@link AbstractApplicationContext} but not if executing on behalf of a RefCountContext
     */
    @Pointcut("execution(void " + CONTEXT_CLASS + ".close()) && target(ctx)" +
              " &&!cflowbelow(execution(void com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceCacheAspect.RefCountContext+.*(..)))")
    public void executeCloseContext(AbstractApplicationContext ctx) { }

    @Pointcut("execution(* " + "com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner.call()) && target(runner)")
    public void executeStageRunner(StageRunner runner) { }

    @Pointcut("within(" + DYNAMIC_STAGE_CLASS + ")")
    public void dynamicStage() {}

    @Pointcut("@within(" + REMOTE_ANNO_CLASS + ")")
    public void remoteComponent() { }

    @Pointcut("(remoteComponent() || dynamicStage()) && execution(* *.*(..))")
    public void monitoredMethod() { }

   

    /**
     * An interface to add onto the {@link AbstractApplicationContext} class to be used to track
     * when and if the context should be closed
     */
    public static interface RefCountContext {
        public void increment();

        public void decrement();

        public void shutdown();
    }


    /**
     * An interface to add onto beans that are created with a contexts and need closed
     */
    public static interface ReferencedBean {
        public void setContext(RefCountContext ctx);
        public RefCountContext getContext();
    }
  
    public interface ReferencedBeanCache {
      public void init();
      public void addBean(ReferencedBean bean);
      public void close();
    }


    /**
     * A ReferencedBean implementation to be mixed in to {@link ReferencedBean} classes
     */
    public static class ReferencedBeanImpl implements ReferencedBean {

        private Object bean;
        private RefCountContext ctx;

        public ReferencedBeanImpl(Object bean) {
            this.bean = bean;
        }

        public RefCountContext getContext() {
            return ctx;
        }

        public void setContext(RefCountContext ctx) {
            if (log.isDebugEnabled()) {
                log.debug("Setting RefCountContext on bean: " + bean);
            }
            this.ctx = ctx;
        }
    }


    /** 
     * A ReferencedBeanCache implementation to be mixed into {@link ReferencedBeanCache} classes
     */
    public static class ReferencedBeanCacheImpl implements ReferencedBeanCache {

        private Set<ReferencedBean> beans;

        public void init() {
            close();
            beans = Collections.synchronizedSet(new IdentitySet<ReferencedBean>());
        }

        public void addBean(ReferencedBean bean) {
            if (beans.add(bean)) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding bean:" + bean);
                }
                RefCountContext ctx = bean.getContext();
                if (ctx != null) {
                    ctx.increment();
                }
            }
        }

        public void close() {
            if (beans != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Closing Cache");
                }
                for (ReferencedBean bean : beans) {
                    RefCountContext ctx = bean.getContext();
                    if (ctx != null) {
                        ctx.decrement();
                    }
                }
                beans = null;
            }
        }
    }

    
    /**
     * A Contexts used to keep track of resources and will close itself once all resources have been
     * closed.
     */
    public static class RefCountContextImpl implements RefCountContext {

        private AbstractApplicationContext ctx;
        private AtomicLong refCount;
        private boolean closed;

        RefCountContextImpl(AbstractApplicationContext ctx) {
            refCount = new AtomicLong();
            this.ctx = ctx;
        }

        public void increment() {
            refCount.incrementAndGet();
        }

        public void decrement() {
            refCount.decrementAndGet();
            attemptShutdown();
        }

        public void shutdown() {
            closed = true;
            attemptShutdown();
        }

        private void attemptShutdown() {
            if (log.isDebugEnabled()) {
                log.debug("Attempting context close");
            }
            if ((refCount.get() == 0) && closed) {
                log.debug("Closing context");
                ctx.close();
            }
        }
    }
}
