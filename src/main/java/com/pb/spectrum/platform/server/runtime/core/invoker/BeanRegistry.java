/*
 * Tracks which Spring application context owns each deployed bean name, so beans can be found by
 * name across many contexts and their version data gathered. `register` claims the non-extension
 * bean names of a context, rejecting the whole context if any of its names is already held.
 * `unregister` releases the names of a context it has recorded. `getBean` and `getVersionInfo`
 * resolve names through the shared name-to-context map. The class also takes part in Spring's
 * lifecycle and exposes names and lookups over JMX.
 */
package com.pb.spectrum.platform.server.runtime.core.invoker;

import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=BeanRegistry", description = "Registry of deployed beans")
public class BeanRegistry implements SmartLifecycle {

    public static final String STAGE_BEAN_PREFIX = "Stage.";
    public static final String SETTINGS_BEAN_PREFIX = "Settings.";
    private static final String EXTENSION_PREFIX = "_spectrum.extension.";
    private static Log logger = LogFactory.getLog(BeanRegistry.class);
    /**
     * Maps each tracked bean name to the context that defines it; names starting with the
     * extension prefix are never keys.
     */
    private Map<String, ApplicationContext> deployedBeans;
    /**
     * Contexts whose registration finished; unregister ignores any context not in this set.
     */
    private Set<ApplicationContext> applicationContexts;
    private boolean started;

    public BeanRegistry() {
        deployedBeans = new HashMap<>();
        applicationContexts = new HashSet<>();
    }

    public void start() {
    }

    public void register(ApplicationContext ctx) {
        // All names are checked before any is added, so a clash leaves the map unchanged: if a
        // context defines "A" and "B" and "B" is already held, neither name is added.
        for (String beanName : ctx.getBeanDefinitionNames()) {
            if (deployedBeans.containsKey(beanName))
                throw new IllegalArgumentException("Bean with name " + beanName + " has already been registered");
        }

        for (String beanName : ctx.getBeanDefinitionNames()) {
            if (logger.isDebugEnabled())
                logger.debug("Deploying bean " + beanName);

            if (!beanName.startsWith(EXTENSION_PREFIX)) { // extension beans are not tracked as deployed beans
                // Fetching the bean makes the context create it now, so a bean that fails to build
                // throws from register before its name is stored.
                ctx.getBean(beanName);

                deployedBeans.put(beanName, ctx);
            }
        }

        applicationContexts.add(ctx);
    }

    public void unregister(ApplicationContext ctx) {
        if (ctx != null && applicationContexts.contains(ctx)) {
            // Every definition name is removed, including extension names that were never stored;
            // removing an absent key does nothing.
            for (String beanName : ctx.getBeanDefinitionNames()) {
                if (logger.isDebugEnabled())
                    logger.debug("Undeploying bean " + beanName);

                deployedBeans.remove(beanName);
            }
            applicationContexts.remove(ctx);
        }
   }

    public List<VersionInfo> getVersionInfo() {
        List<VersionInfo> versionInfoList = new ArrayList<>();

        for (String beanName : this.deployedBeans.keySet()) {
            ApplicationContext ctx = this.deployedBeans.get(beanName);
            Object bean = ctx.getBean(beanName);
            if (!(bean instanceof Versionable))
                continue;

            // The caller's context class loader is saved here and restored in finally, so the
            // bean's own loader is in effect only while the bean builds its version info.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(bean.getClass().getClassLoader());
                Versionable rb = (Versionable) bean;
                VersionInfo versionInfo = rb.getVersionInfo();
                versionInfoList.add(versionInfo);
            } catch (Exception e) {
                if (logger.isDebugEnabled())
                    logger.debug("Error accessing version info for " + beanName, e);
                // A failing bean still yields one entry, named after the bean, so the list holds
                // one element per Versionable bean.
                VersionInfo versionInfo = new VersionInfo(beanName, "Error accessing version");
                versionInfoList.add(versionInfo);
            } finally {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }

        return versionInfoList;
    }

    @ManagedAttribute(description = "List of bean names")
    public List<String> getBeanNames() {
        // Returns a copy, so callers can't change the registry through it.
        return new ArrayList<>(deployedBeans.keySet());
    }

    @ManagedOperation(description = "Returns a bean from the application context")
    public Object getBean(String name) {
        ApplicationContext ctx = deployedBeans.get(name);
        // An unknown name gives null rather than an exception.
        return ctx != null ? ctx.getBean(name) : null;
    }

    public void stop() {
        started = false;
    }

    public boolean isRunning() {
        return started;
    }

    public int getPhase() {
        // Spring starts the highest phase last and stops it first, so this registry starts after,
        // and stops before, lower-phase lifecycle beans.
        return Integer.MAX_VALUE;
    }

    public boolean isAutoStartup() {
        return true;
    }

    public void stop(java.lang.Runnable callback) {
        stop();
        // The callback must run so that Spring's shutdown can move past this bean.
        callback.run();
    }
}
