/*
 * Exposes one annotated bean as a single resource named "default", backed by a method invoker
 * attached to the bean through the aspect. initialize finds the bean's module from its
 * RemoteComponent annotation, registers any file overrides for that module, then loads the
 * module's configuration. From that configuration it builds a VMInfo and calls createResource.
 * createResource and updateResource build an invoker from the factory, install it on the aspect
 * and report the resource's version and expiration back to the configuration provider. initialize
 * must run before get, listNames, getVersionInfo or getExpirationInfo, because resourceId and
 * resource are first set there.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceArtifacts;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceFileOverrides;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.component.resource.RemoteBeanResource;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ServerResourceManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.ApplicationContextException;

public class SingletonResourceManagerImpl implements ServerResourceManager {
    private String productName;
    private String beanName;
    private ProductResourceIdentifier resourceId;
    /**
     * Its class must carry RemoteComponent, whose module selects the configuration, and the aspect
     * binds each new invoker to this instance.
     */
    private Object bean;
    /**
     * Properties from the constructor, which initialize turns into a map and passes to
     * createResource.
     */
    private Properties properties;
    private ModuleInfo moduleInfo;
    private RemoteBeanMetadata metadata;
    private String clusterNodeId;
    private RemoteComponentAspect aspect;
    private MethodInvokerFactory methodInvokerFactory;
    private ProductSecurityManager productSecurityManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    /**
     * Null until createResource runs. Afterwards it is the only resource this manager hands out.
     */
    private RemoteBeanResource resource;
    /**
     * May be null, in which case no file overrides are looked up.
     */
    private ProductResourceFileOverrideManager productResourceFileOverrideManager;

    public SingletonResourceManagerImpl(String productName, String beanName, Object bean, Properties properties,
            ModuleInfo moduleInfo, RemoteBeanMetadata metadata, String clusterNodeId, RemoteComponentAspect aspect,
            MethodInvokerFactory methodInvokerFactory, ProductResourceConfigurationProvider productResourceConfigurationProvider,
            ProductSecurityManager productSecurityManager, ProductResourceFileOverrideManager productResourceFileOverrideManager) {
        this.productName = productName;
        this.beanName = beanName;
        this.bean = bean;
        this.properties = properties;
        this.moduleInfo = moduleInfo;
        this.metadata = metadata;
        this.clusterNodeId = clusterNodeId;
        this.aspect = aspect;
        this.methodInvokerFactory = methodInvokerFactory;
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
        this.productSecurityManager = productSecurityManager;
        this.productResourceFileOverrideManager = productResourceFileOverrideManager;
    }

    @Override
    public void setName(String name) {

    }

    /**
     * Sets resourceId as product, annotated module and name "default" before anything else, since
     * every later step reads it.
     */
    public void initialize() throws ProductResourceConfigurationException {

        try {
            RemoteComponent rc = bean.getClass().getAnnotation(RemoteComponent.class);
            // only the module will have a configuration for the resource
            resourceId = new ProductResourceIdentifier(productName, rc.module(), "default");
            // Check for any file overrides such as environment variables
            File moduleDir = new File(moduleInfo.getModulePath(), resourceId.getModule());
            // Overrides are looked up under the module's own directory inside the module path.
            ProductResourceFileOverrides fileOverrides = (productResourceFileOverrideManager != null)
                    ? productResourceFileOverrideManager.getFileOverrides(moduleDir, resourceId.getProduct(), resourceId.getModule())
                    : null;
            if (fileOverrides != null) {
                // The overrides are set before the configuration is read below, so that lookup
                // runs after they are in place.
                productResourceConfigurationProvider.setOverrides(resourceId.getProduct(), resourceId.getModule(), fileOverrides);
            }
            ProductResourceConfiguration config = productResourceConfigurationProvider.get(resourceId);
            // A missing configuration fails with an unchecked IllegalStateException, which the
            // catch below does not wrap.
            if (config == null) {
                throw new IllegalStateException("Unable to find configuration for resource: " + resourceId);
            }

            VMInfo vmInfo = new VMInfo(config.isOverride(), config.getMinimumMemory(), config.getMaximumMemory(), config.getVmargs(),
                    config.getEnvironmentVariables(), config.getJavaProperties(), config.getReplyTimeout());
            // The Properties are turned into a map here, and createResource turns them back into
            // Properties for the factory.
            createResource("default", convert(properties), config.getMaxActive(), vmInfo);
        }
        catch (ProductResourceRuntimeException e) {
            // Only ProductResourceRuntimeException is converted to the declared configuration
            // exception. The ApplicationContextException from createResource passes through
            // unchanged.
            throw new ProductResourceConfigurationException(e);
        }

    }

    @Override
    public void close() throws ResourceException {

    }

    @Override
    public Resource get(String name) {
        // The name is ignored: every lookup returns the same single resource, or null before
        // initialize.
        return resource;
    }

    @Override
    public Collection<String> listNames() {
        // only a single resource
        Collection<String> names = new ArrayList<>(Collections.singletonList(resourceId.getName()));
        // Without a security manager, the list always holds just "default".
        if (productSecurityManager != null) {
            // Removes "default" unless EXECUTE is granted on the ACL type. The id strategy passes
            // each name through unchanged, and the intersection cast makes the lambda
            // Serializable.
            productSecurityManager.filterCollection(names, getAclTypename(), ProductSecurityPermission.EXECUTE, (IdRetrievalStrategy & Serializable) obj -> (Serializable) obj);
        }
        return names;
    }

    private String getAclTypename() {
        // With the fixed name, this yields "DB Resource.default".
        return "DB Resource." + resourceId.getName();
    }

    @Override
    public Resource createResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo) {
        MethodInvoker invoker;
        try {
            // The invoker is always named "default" whatever name is passed, and it is tied to the
            // shared metadata and module info.
            invoker = methodInvokerFactory.create("default", productName, moduleInfo, metadata, convert(properties), maxActive, vmInfo);
            aspect.setMethodInvoker(invoker, bean);
        }
        catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked. In that case resource is not
            // replaced and no status is reported.
            throw new ApplicationContextException("Error creating method invoker for bean " + beanName, e);
        }

        // The resource object is only built after the invoker is attached, so a failure above
        // leaves the earlier resource in place.
        resource = new RemoteBeanResource(bean, metadata);
        // Creating the resource immediately reports it to the configuration provider.
        updateStatus();
        return resource;
    }

    @Override
    public void updateResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo) {
        MethodInvoker invoker;
        try {

            // get the methodInvoker and close it
            MethodInvoker existingMethodInvoker = aspect.getMethodInvoker(bean);
            // The current invoker is closed before the new one is built. Until the new one is set,
            // the bean still points at the closed one.
            existingMethodInvoker.close();

            // update the metadata pool
            resource.getMetadata().getPool().setMaxActive(maxActive);

            // create a new method invoker
            invoker = methodInvokerFactory.create("default", productName, moduleInfo, metadata, convert(properties), maxActive, vmInfo);

            // The new invoker replaces the old one on the same bean. The resource object itself is
            // kept, not rebuilt.
            aspect.setMethodInvoker(invoker, bean);

            // The status is reported again so the provider sees the current version and expiration
            // after the update.
            updateStatus();
        }
        catch (Exception e) {
            // An exception at any step, including the close, is wrapped with the same message used
            // for creation.
            throw new ApplicationContextException("Error creating method invoker for bean " + beanName, e);
        }
    }

    @Override
    public void removeResource(String name) {

    }

    @Override
    public VersionInfo getVersionInfo() {
        // if someone calls this method we will only return the top level info
        VersionInfo versionInfo = resource.getVersionInfo();
        // The resource's version info is nested under a parent labelled "default". Null is
        // returned when the resource reports none.
        if (versionInfo != null) {
            VersionInfo managerVersionInfo = new VersionInfo("default");
            managerVersionInfo.addVersionInfo(versionInfo);
            return managerVersionInfo;
        }
        return null;
    }

    @Override
    public ExpirationInfo getExpirationInfo() {
        ExpirationInfo expirationInfo = resource.getExpirationInfo();
        // This mirrors getVersionInfo: the expiration is wrapped under "default", or null is
        // returned if absent.
        if (expirationInfo != null) {
            ExpirationInfo managerExpirationInfo = new ExpirationInfo("default");
            managerExpirationInfo.add(expirationInfo);
            return managerExpirationInfo;
        }
        return null;
    }

    private void updateStatus() {
        // A separate identifier is built from the same three parts of resourceId to key the
        // success report.
        ProductResourceIdentifier productResourceIdentifier = new ProductResourceIdentifier(resourceId.getProduct(), resourceId.getModule(), resourceId.getName());
        VersionInfo versionInfo = resource.getVersionInfo();
        ExpirationInfo expirationInfo = resource.getExpirationInfo();
        // The artifacts carry resourceId, the current version and expiration, and an empty set for
        // the last argument.
        ProductResourceArtifacts artifacts = new ProductResourceArtifacts(resourceId, versionInfo, expirationInfo, Collections.emptySet());
        // The success is recorded against this node's cluster id.
        productResourceConfigurationProvider.resourceCreationSuccess(productResourceIdentifier, artifacts, clusterNodeId);
    }

    private Properties convert(Map<String, String> properties) {
        Properties props = new Properties();
        // A null map yields empty Properties rather than an error.
        if (properties != null) {
            for (String key : properties.keySet()) {
                String value = properties.get(key);
                props.setProperty(key, value);
            }
        }
        return props;
    }

    private Map<String, String> convert(Properties properties) {
        Map<String, String> props = new HashMap<String, String>();
        // stringPropertyNames also includes defaults and skips entries whose key or value is not a
        // String.
        properties.stringPropertyNames().forEach(name -> props.put(name, properties.getProperty(name)));
        return props;
    }

}
