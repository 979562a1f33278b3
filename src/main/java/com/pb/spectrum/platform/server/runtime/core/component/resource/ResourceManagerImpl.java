/*
 * Creates, tracks and tears down the named resources of one product module, reporting each
 * creation and removal to a configuration provider. initialize applies optional file overrides,
 * registers this manager with the runtime manager, then builds one resource per stored
 * configuration through the factory; a failure is kept as a message under that name, and the
 * remaining configurations still load. Live resources and failure messages sit in two concurrent
 * maps that register and unregister change together under a write lock, while get reads them under
 * the read lock after a permission check. The setters must run before initialize, and close
 * unregisters everything.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceArtifacts;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceFileOverrides;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceFileOverrideManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ResourceManagerIdentifier;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagerImpl implements ServerResourceManager {
    private static final Logger logger = LoggerFactory.getLogger(ResourceManagerImpl.class);

    private static final String DEFAULT_NAME = "ResourceManager";
    /**
     * Serves as the module part of every ProductResourceIdentifier and as the subdirectory name
     * under the module path when overrides are looked up.
     */
    private String name = DEFAULT_NAME;
    private String product;

    /**
     * Forms the ACL type name and labels getVersionInfo; when it is null, getVersionInfo falls
     * back to name.
     */
    private String displayName;
    private String clusterNodeId;
    private ModuleInfo moduleInfo;
    private ResourceFactory resourceFactory;
    private ProductSecurityManager productSecurityManager;
    private ProductResourceRuntimeManager productResourceRuntimeManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private ProductResourceFileOverrideManager productResourceFileOverrideManager;

    /**
     * The write lock is held by register, unregister and close, and the read lock by get, so a
     * lookup never sees a name present in neither map or in both mid-change.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private ConcurrentMap<String, Resource> resources = new ConcurrentHashMap<>();
    /**
     * Maps a resource name to the root-cause message of its failed creation; get throws that
     * message until a later register or unregister clears the entry.
     */
    private ConcurrentMap<String, String> problemResources = new ConcurrentHashMap<>();

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    void setDisplayName(String name) {
        this.displayName = name;
    }

    void setClusterNodeId(String clusterNodeId) {
        this.clusterNodeId = clusterNodeId;
    }

    void setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    void setProductResourceRuntimeManager(ProductResourceRuntimeManager runtimeMgr) {
        this.productResourceRuntimeManager = runtimeMgr;
    }

    void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider productResourceConfigurationProvider) {
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
    }

    public void setProductResourceFileOverrideManager(ProductResourceFileOverrideManager productResourceFileOverrideManager) {
        this.productResourceFileOverrideManager = productResourceFileOverrideManager;
    }

    public void setModuleInfo(ModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    /**
     * Besides the two fields checked here, moduleInfo must be set, or building moduleDir throws
     * NullPointerException, which the catch below does not wrap.
     */
    public void initialize() throws ResourceException {
        // validate properties are set
        if (resourceFactory == null) {
            throw new ResourceException("No resource controller configured for ResourceManager");
        } else if (productResourceRuntimeManager == null) {
            throw new ResourceException("No product resource manager configured for ResourceManager");
        } else {
            try {
                // Set the file overrides before the resources are registered and created
                File moduleDir = new File(this.moduleInfo.getModulePath(), this.name);
                // The override manager is optional; when it is absent or returns null, the
                // provider keeps its configurations unchanged.
                ProductResourceFileOverrides fileOverrides = (this.productResourceFileOverrideManager != null ? this.productResourceFileOverrideManager.getFileOverrides(moduleDir, this.product, this.name) : null);
                if (fileOverrides != null) {
                    this.productResourceConfigurationProvider.setOverrides(this.product, this.name, fileOverrides);
                }

                this.productResourceRuntimeManager.register(new ResourceManagerIdentifier(this.product, this.name), this);

                // The configurations are fetched only after the overrides are set, so they reflect
                // them; each one gets its own try, so one bad resource does not stop the rest.
                for (ProductResourceConfiguration config : this.productResourceRuntimeManager.getProductResourceConfigurations(this.product, this.name)) {
                    ProductResourceIdentifier productResourceIdentifier = new ProductResourceIdentifier(config.getProduct(), config.getModule(), config.getName());
                    try {
                        this.productResourceConfigurationProvider.resourceCreationStart(productResourceIdentifier, this.clusterNodeId);
                        VMInfo vmInfo = new VMInfo(config.isOverride(), config.getMinimumMemory(), config.getMaximumMemory(), config.getVmargs(), config.getEnvironmentVariables(), config.getJavaProperties(), config.getReplyTimeout());
                        Resource resource = this.resourceFactory.create(config.getName(), config.getAsProperties(), config.getMaxActive(), vmInfo);
                        this.register(config.getName(), resource);
                    } catch (Throwable e) {
                        // The provider receives the top-level message, but problemResources stores
                        // the deepest cause. For example, ResourceException wrapping
                        // IOException("disk full") stores "disk full".
                        this.productResourceConfigurationProvider.resourceCreationFailed(productResourceIdentifier, this.clusterNodeId, e.getMessage());
                        Throwable cause = getRootCause(e);
                        String message = cause.getMessage();
                        // ConcurrentHashMap rejects null values, so a cause without a message is
                        // stored as the text "null".
                        this.problemResources.put(config.getName(), message != null ? message : "null");
                        logger.error("Error initializing remote component ["+ config.getName() +"]. Reason: " + cause.getMessage());
                        logger.debug("Exception", e);
                    }
                }

            } catch (ProductResourceRuntimeException | ProductResourceConfigurationException e) {
                throw new ResourceException(e);
            }
        }
    }

    /**
     * The write lock is reentrant, so the unregister calls below can take it again while this
     * method still holds it.
     */
    public void close() throws ResourceException {
        this.lock.writeLock().lock();
        try {
            if (this.productResourceRuntimeManager != null) {
                this.productResourceRuntimeManager.unregister(new ResourceManagerIdentifier(this.product, this.name));
            }

            // The keys are copied first because unregister removes entries from the map during the
            // loop.
            Collection<String> names = new ArrayList<>(this.resources.keySet());

            for (String name : names) {
                // Passing false makes a ServerResource receive close rather than remove.
                this.unregister(name, false);
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * If the name already exists and is not an UpdatableResource, the existing instance is
     * returned and the factory is not called. An existing UpdatableResource instead raises an
     * exception that the handler below reports as a failed creation.
     */
    @Override
    public Resource createResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo) throws ResourceException {
        this.validateName(name);
        if (properties == null) {
            throw new IllegalArgumentException("properties of Resource cannot be null");
        } else {
            ProductResourceIdentifier productResourceIdentifier = new ProductResourceIdentifier(this.product, this.name, name);
            // Creation start is reported before the existence check, so every path through the try
            // reports start first.
            this.productResourceConfigurationProvider.resourceCreationStart(productResourceIdentifier, this.clusterNodeId);
            try {
                Resource resource;
                if (this.resources.containsKey(name)) {
                    resource = this.resources.get(name);
                    if (resource instanceof UpdatableResource) {
                        throw new ResourceException("Resource already exists by that name: " + name);
                    }
                } else {
                    resource = this.resourceFactory.create(name, this.convert(properties), maxActive, vmInfo);
                    this.register(name, resource);
                }

                return resource;
            } catch (Throwable e) {
                this.productResourceConfigurationProvider.resourceCreationFailed(productResourceIdentifier, this.clusterNodeId, e.getMessage());
                throw new ResourceException(e);
            }
        }
    }

    /**
     * get runs first, so an access denial, or a name recorded in problemResources, throws before
     * anything changes. A null name yields null from get, and createResource then rejects it.
     */
    @Override
    public void updateResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo) throws ResourceException {
        logger.debug("Updating resource: {}", name);
        ProductResourceIdentifier productResourceIdentifier = new ProductResourceIdentifier(this.product, this.name, name);
        Resource existingResource = this.get(name);
        if (existingResource instanceof UpdatableResource) {
            try {
                // The old resource is unregistered and closed before the new one is built. If the
                // factory then fails, the name has no resource, and the failure is not added to
                // problemResources.
                this.unregister(name, false);
                this.productResourceConfigurationProvider.resourceCreationStart(productResourceIdentifier, this.clusterNodeId);
                Resource newResource = this.resourceFactory.create(name, this.convert(properties), maxActive, vmInfo);
                this.register(name, newResource);
            } catch (Throwable e) {
                this.productResourceConfigurationProvider.resourceCreationFailed(productResourceIdentifier, this.clusterNodeId, e.getMessage());
                throw new ResourceException(e);
            }
        } else if (existingResource == null) {
            this.createResource(name, properties, maxActive, vmInfo);
        } else if (logger.isDebugEnabled()) {
            logger.debug("Update called for resource that is not updatable");
        }

    }

    @Override
    public void removeResource(String name) throws ResourceException {
        // The assertion runs only when assertions are enabled; a null name otherwise reaches
        // unregister.
        assert name != null : "name cannot be null";

        // Passing true calls remove on a ServerResource. For an unknown name, unregister still
        // reports removal success and returns null.
        Resource resource = this.unregister(name, true);
        if (resource == null) {
            logger.debug("Attempting to remove a non-existent resource: " + name);
        }

    }

    /**
     * A null name returns null with no permission check. Either EXECUTE or READ grants access, yet
     * the denial exception names READ. A recorded failure takes precedence over the map lookup,
     * and an unknown name returns null.
     */
    public Resource get(String name) throws ResourceException {
        if (name == null) {
            return null;
        } else if (!this.productSecurityManager.hasPermission(null, this.getAclTypename() + "." + name, ProductSecurityPermission.EXECUTE)
                && !this.productSecurityManager.hasPermission(null, this.getAclTypename() + "." + name, ProductSecurityPermission.READ)) {
            throw new ProductSecurityAccessDeniedException(SecurityHelper.getInstance().getLoggedInUsername(), name, this.getAclTypename(), ProductSecurityPermission.READ);
        } else {
            this.lock.readLock().lock();

            try {
                if (this.problemResources.containsKey(name)) {
                    throw new ResourceException(this.problemResources.get(name));
                }

                Resource resource = this.resources.get(name);
                return resource;
            } finally {
                this.lock.readLock().unlock();
            }

        }
    }

    /**
     * The snapshot is filtered on EXECUTE alone, so a name readable only with READ through get is
     * left out of this list.
     */
    public Collection<String> listNames() {
        Collection<String> names = new ArrayList<>(this.resources.keySet());
        this.productSecurityManager.filterCollection(names, this.getAclTypename(), ProductSecurityPermission.EXECUTE, new PassthroughIdRetrievalStrategy());
        return names;
    }

    public VersionInfo getVersionInfo() {
        String viName = this.displayName != null ? this.displayName : this.name;
        VersionInfo info = new VersionInfo(viName);

        // The null check covers a resource removed between reading the key set and the get call.
        for (String name : this.resources.keySet()) {
            Resource resource = this.resources.get(name);
            if (resource != null) {
                VersionInfo subInfo = resource.getVersionInfo();
                if (subInfo == null) {
                    subInfo = new VersionInfo();
                    // A resource that reports no version still gets a child entry, with version
                    // "N/A".
                    subInfo.setVersion("N/A");
                }

                // The child entry takes the map key as its name, replacing any name the resource
                // supplied.
                subInfo.setName(name);
                info.addVersionInfo(subInfo);
            }
        }

        return info;
    }

    public ExpirationInfo getExpirationInfo() {
        ExpirationInfo info = new ExpirationInfo(this.name);

        for (String name : this.resources.keySet()) {
            Resource resource = this.resources.get(name);
            if (resource != null) {
                ExpirationInfo subInfo = resource.getExpirationInfo();
                // Unlike getVersionInfo, resources with no expiration data are left out instead of
                // getting a placeholder.
                if (subInfo != null) {
                    subInfo.setName(name);
                    info.add(subInfo);
                }
            }
        }

        return info;
    }

    /**
     * For example, displayName "Geo" gives "DB Resource.Geo", and get("cust") then checks
     * permissions on "DB Resource.Geo.cust".
     */
    private String getAclTypename() {
        return "DB Resource." + this.displayName;
    }

    private void register(String name, Resource resource) {
        this.lock.writeLock().lock();
        ProductResourceIdentifier productResourceIdentifier = new ProductResourceIdentifier(this.product, this.name, name);

        try {
            Set<StageMetadata> stages = null;
            // Stages are collected only from ServerResource instances; for any other resource they
            // stay null in the reported artifacts.
            if (resource instanceof ServerResource) {
                ServerResource serverResource = (ServerResource)resource;
                stages = serverResource.getStages();
            }

            VersionInfo versionInfo = resource.getVersionInfo();
            ExpirationInfo expirationInfo = resource.getExpirationInfo();
            if (expirationInfo != null) {
                // The top-level expiration entry is named after the manager and each child after
                // the resource, so entries keep those names when reported and later returned.
                expirationInfo.setName(this.name);

                for (ExpirationInfo childInfo : expirationInfo.getExpirationInfo()) {
                    childInfo.setName(name);
                }
            }

            // putIfAbsent keeps an entry already stored under this name, yet success is still
            // reported for the new resource.
            this.resources.putIfAbsent(name, resource);
            // Clearing the failure entry lets get return the resource instead of throwing the
            // earlier error.
            this.problemResources.remove(name);
            ProductResourceArtifacts artifacts = new ProductResourceArtifacts(productResourceIdentifier, versionInfo, expirationInfo, stages);
            this.productResourceConfigurationProvider.resourceCreationSuccess(productResourceIdentifier, artifacts, this.clusterNodeId);
        } finally {
            this.lock.writeLock().unlock();
        }

    }

    /**
     * Returns the removed resource, or null if none was stored. Map changes and the provider
     * notification run under the write lock; the resource's own close or remove runs after this
     * method releases it.
     */
    private Resource unregister(String name, boolean remove) throws ResourceException {
        this.lock.writeLock().lock();
        ProductResourceIdentifier productResourceIdentifier = new ProductResourceIdentifier(this.product, this.name, name);

        Resource resource;
        try {
            this.problemResources.remove(name);
            resource = this.resources.remove(name);
            this.productResourceConfigurationProvider.resourceRemovalSuccess(productResourceIdentifier, this.clusterNodeId);
        } catch (Exception e) {
            this.productResourceConfigurationProvider.resourceRemovalFailure(productResourceIdentifier, this.clusterNodeId, e.getMessage());
            // Only errors from the map and notification steps are reported as removal failures;
            // errors from close or remove below propagate without a provider report.
            throw new ResourceException(e);
        } finally {
            this.lock.writeLock().unlock();
        }

        // Resources that are not ServerResource instances are dropped from the map without any
        // cleanup call.
        if (resource instanceof ServerResource) {
            if (remove) {
                ((ServerResource)resource).remove();
            } else {
                ((ServerResource)resource).close();
            }
        }

        return resource;
    }

    private void validateName(String name) throws ResourceException {
        // Whitespace-only names such as "  " are rejected along with null and empty strings.
        if (name == null || name.trim().length() == 0) {
            throw new ResourceException("Name cannot be empty or null");
        }
    }

    /**
     * Follows getCause until it returns null. For example, RuntimeException wrapping
     * ResourceException wrapping IOException returns the IOException; a throwable with no cause
     * returns itself.
     */
    private static Throwable getRootCause(Throwable t) {
        Throwable cause = t.getCause();
        return cause == null ? t : getRootCause(cause);
    }

    /**
     * A null map yields empty Properties; a null value in the map makes setProperty throw
     * NullPointerException, because Properties is a Hashtable.
     */
    public Properties convert(Map<String, String> properties) {
        Properties props = new Properties();
        if (properties != null) {
            for (String key : properties.keySet()) {
                props.setProperty(key, properties.get(key));
            }
        }

        return props;
    }

    /**
     * The names being filtered act as their own ids, and String is Serializable, so the cast holds
     * for the names passed in listNames.
     */
    private static class PassthroughIdRetrievalStrategy implements IdRetrievalStrategy, Serializable {
        @Override
        public Serializable getId(Object obj) {
            return (Serializable)obj;
        }
    }
}
