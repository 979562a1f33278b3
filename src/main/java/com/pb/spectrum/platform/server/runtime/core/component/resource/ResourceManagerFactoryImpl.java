/*
 * Builds and initializes ResourceManagerImpl instances from resource metadata, using collaborators
 * and product identity injected through the setters. create stamps the product and product group
 * onto the incoming metadata and asks the ResourceFactoryBuilder for a ResourceFactory, using the
 * configured class loader and parent context. It then copies the shared collaborators onto a fresh
 * manager and initializes it. The setters must be called before create, since create reads the
 * fields as they stand. A ResourceException from building or initializing is rethrown as Spring's
 * ApplicationContextException.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.component.resource.ResourceManagerFactory;
import com.g1.dcg.component.resource.ResourceMetadata;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceFileOverrideManager;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextException;

/**
 * Creates ResourceManagers for a specific resource type.
 */
public class ResourceManagerFactoryImpl implements ResourceManagerFactory {

    /**
     * Supplies the ResourceFactory for every create call, so it must be set before create runs.
     */
    private ResourceFactoryBuilder resourceFactoryBuilder;
    private ClassLoader classLoader;
    private ApplicationContext parentApplicationContext;
    private ProductResourceRuntimeManager productResourceRuntimeManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private ProductSecurityManager productSecurityManager;
    private String clusterNodeId;
    private String product;
    private String productGroup;
    private ProductResourceFileOverrideManager productResourceFileOverrideManager;
    private ModuleInfo moduleInfo;
    
    public void setProduct(String product) {
        this.product =  product;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup =  productGroup;
    }


    public void setClusterNodeId(String clusterNodeId) {
        this.clusterNodeId = clusterNodeId;
    }
    
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setResourceFactoryBuilder(ResourceFactoryBuilder resourceFactoryBuilder) {
        this.resourceFactoryBuilder = resourceFactoryBuilder;
    }
    
    public void setProductSecurityManager(ProductSecurityManager  productSecurityManager){
        this.productSecurityManager = productSecurityManager;
    }

    public void setParentApplicationContext(ApplicationContext parentApplicationContext) {
        this.parentApplicationContext = parentApplicationContext;
    }
    
    public void setProductResourceRuntimeManager(ProductResourceRuntimeManager runtimeMgr) {
        this.productResourceRuntimeManager = runtimeMgr;
    }
    
    public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider productResourceConfigurationProvider) {
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
    }
    
    public void setProductResourceFileOverrideManager(ProductResourceFileOverrideManager productResourceFileOverrideManager) {
        this.productResourceFileOverrideManager = productResourceFileOverrideManager;
    }
    
    public void setModuleInfo(ModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    /**
     * Each call returns a new manager. The collaborators held by this factory are passed to every
     * manager it creates, while the ResourceFactory is requested from the builder anew on each
     * call.
     */
    public ResourceManager create(ResourceMetadata resourceMetadata) {
        ResourceManagerImpl resourceManager = new ResourceManagerImpl();
        
        try {
            // Add product to resourceMetadata
            resourceMetadata.setProduct(product);
            // The caller's metadata object is changed in place, so product and product group
            // remain set on it after the call. They are set before the builder runs so that the
            // builder sees them.
            resourceMetadata.setProductGroup(productGroup);
            ResourceFactory resourceFactory = resourceFactoryBuilder.create(resourceMetadata, classLoader, parentApplicationContext);
            
            resourceManager.setResourceFactory(resourceFactory);
            resourceManager.setProduct(product);
            resourceManager.setClusterNodeId(clusterNodeId);
            resourceManager.setProductResourceRuntimeManager(productResourceRuntimeManager);
            resourceManager.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
            resourceManager.setProductSecurityManager(productSecurityManager);
            // The manager's name comes from the metadata's module value, not its display name,
            // which is set separately on the next line.
            resourceManager.setName(resourceMetadata.getModule());  
            resourceManager.setDisplayName(resourceMetadata.getDisplayName());
            resourceManager.setProductResourceFileOverrideManager(productResourceFileOverrideManager);
            resourceManager.setModuleInfo(moduleInfo);
            // initialize runs only after every setter above, so the state it reads is in place. If
            // it throws, the partly set-up manager is dropped and never returned.
            resourceManager.initialize();
               
        } catch (ResourceException e) {
            // Only ResourceException is wrapped, with the original kept as the cause. Runtime
            // exceptions from the builder or the manager propagate unchanged.
            throw new ApplicationContextException("Exception while creating resource", e);
        }
        return resourceManager;
    }
}
