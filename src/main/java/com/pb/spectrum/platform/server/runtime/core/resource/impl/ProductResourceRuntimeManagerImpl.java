/*
 * Turns product resource configurations into live resources, held by ServerResourceManager
 * instances that are registered per product and module. Create and update follow one path. They
 * first download any product data the configuration references and build a VMInfo from its JVM
 * settings. They then substitute product data location paths into its property values, and finally
 * pass the name, properties, maximum active count and VMInfo to the manager registered for that
 * product and module. Delete needs only the identifier. Listing stored configurations applies the
 * same path substitution, and every operation fails with a keyed error when no manager is
 * registered for the pair.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import com.g1.cdq.util.VariableSubstitution;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ServerResourceManager;
import com.pb.spectrum.platform.server.runtime.core.datamanager.ProductDataRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductResourceRuntimeManagerImpl implements ProductResourceRuntimeManager {

    private static final Logger logger = LoggerFactory.getLogger(ProductResourceRuntimeManager.class);

    /**
     * Source of stored configurations, used only when listing. It must be set through its setter
     * before getProductResourceConfigurations is called.
     */
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;

    /**
     * Downloads referenced product data and supplies the location paths used for substitution. It
     * must be set before create, update or list is called.
     */
    private ProductDataRuntimeManager dataRuntimeManager;

    /**
     * Managers keyed by product and module. Entries are added and removed only through the
     * synchronized register and unregister methods.
     */
    private Map<ResourceManagerIdentifier, ServerResourceManager> resourceManagers = new HashMap<ResourceManagerIdentifier, ServerResourceManager>();

    public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider configProvider) {
        this.productResourceConfigurationProvider = configProvider;
    }

    public void setDataRuntimeManager(ProductDataRuntimeManager dataRuntimeManager) {
        this.dataRuntimeManager = dataRuntimeManager;
    }

    @Override
    public void createProductResource(ProductResourceConfiguration resourceConfiguration) throws ProductResourceRuntimeException {
        // The key is rebuilt from the configuration, so it must equal the identifier a manager
        // registered under, or the lookup below throws.
        ResourceManagerIdentifier id = new ResourceManagerIdentifier(resourceConfiguration.getProduct(), resourceConfiguration.getModule());
        // replace product data ids with real paths
        try {
            // Download runs before substitution and manager lookup. Its own
            // ProductResourceRuntimeException passes straight out; the catch below wraps only
            // resource and product data errors.
            downloadProductData(resourceConfiguration);
            // VMInfo takes the memory, vmargs, environment and Java property values exactly as the
            // configuration holds them; only the properties map goes through path substitution.
            VMInfo vmInfo = new VMInfo(resourceConfiguration.isOverride(), 
                    resourceConfiguration.getMinimumMemory(), resourceConfiguration.getMaximumMemory(), resourceConfiguration.getVmargs(), 
                    resourceConfiguration.getEnvironmentVariables(), resourceConfiguration.getJavaProperties(), resourceConfiguration.getReplyTimeout());
            convertProperties(resourceConfiguration.getProperties());
            // When no manager is registered for the product and module, the call throws before
            // createResource runs.
            getResourceManager(id).createResource(resourceConfiguration.getName(),
                    resourceConfiguration.getProperties(), resourceConfiguration.getMaxActive(), vmInfo);
        }
        catch (ResourceException | ProductDataException e) {
            throw new ProductResourceRuntimeException(e);
        }

        logger.debug("Created {}", resourceConfiguration);
    }

    @Override
    public void updateProductResource(ProductResourceConfiguration resourceConfiguration) throws ProductResourceRuntimeException {
        ResourceManagerIdentifier id = new ResourceManagerIdentifier(resourceConfiguration.getProduct(), resourceConfiguration.getModule());
        try {
            // Same steps and order as createProductResource; only the final manager call differs.
            downloadProductData(resourceConfiguration);
            VMInfo vmInfo = new VMInfo(resourceConfiguration.isOverride(), 
                    resourceConfiguration.getMinimumMemory(), resourceConfiguration.getMaximumMemory(), resourceConfiguration.getVmargs(), 
                    resourceConfiguration.getEnvironmentVariables(), resourceConfiguration.getJavaProperties(), resourceConfiguration.getReplyTimeout());
            convertProperties(resourceConfiguration.getProperties());
            getResourceManager(id).updateResource(resourceConfiguration.getName(),
                    resourceConfiguration.getProperties(), resourceConfiguration.getMaxActive(), vmInfo);
        }
        catch (ResourceException | ProductDataException e) {
            throw new ProductResourceRuntimeException(e);
        }

        logger.debug("Updated {}", resourceConfiguration);
    }

    @Override
    public void deleteProductResource(ProductResourceIdentifier configId) throws ProductResourceRuntimeException {
        ResourceManagerIdentifier id = new ResourceManagerIdentifier(configId.getProduct(), configId.getModule());
        try {
            // No download or substitution is needed here because only the resource name is passed
            // on.
            getResourceManager(id).removeResource(configId.getName());
        }
        catch (ResourceException e) {
            throw new ProductResourceRuntimeException(e);
        }

        logger.debug("{} was deleted", configId);
    }

    /**
     * Scans every value of the whole configuration as text, not just its properties map. Each
     * value can yield zero or more ids, and downloadIfNecessary is called once for each
     * occurrence.
     */
    private void downloadProductData(ProductResourceConfiguration configuration) throws ProductResourceRuntimeException {

        // look at the entire configuration and download any referenced product data
        try {
            Properties configurationProps = configuration.getAsProperties();
            for (Object key : configurationProps.keySet()) {
                String value = configurationProps.getProperty((String) key);
                List<String> ids = ProductDataMetadata.parseIdFromStringWithDirectory(value);
                for (String id : ids) {
                    dataRuntimeManager.downloadIfNecessary(id);
                }
            }
        }
        catch (ProductDataException e) {
            throw new ProductResourceRuntimeException(e);
        }

    }

    @Override
    public Collection<ProductResourceConfiguration> getProductResourceConfigurations(String product, String module) throws ProductResourceRuntimeException {
        try {
            // The property map of each configuration is substituted in turn before the collection
            // is returned, so callers receive values with location paths filled in.
            Collection<ProductResourceConfiguration> configs = productResourceConfigurationProvider.listProductResourceConfigurations(product, module);
            for (ProductResourceConfiguration c : configs) {
                convertProperties(c.getProperties());
            }
            return configs;
        }
        catch (ProductResourceConfigurationException | ProductDataException e) {
            throw new ProductResourceRuntimeException(e);
        }
    }

    @Override
    public synchronized void register(ResourceManagerIdentifier id, ServerResourceManager resourceManager) {
        // Registering the same identifier again replaces the earlier manager.
        resourceManagers.put(id, resourceManager);
    }

    @Override
    public synchronized void unregister(ResourceManagerIdentifier id) {
        // Once removed, any create, update or delete for that product and module fails in
        // getResourceManager.
        resourceManagers.remove(id);
    }

    private ServerResourceManager getResourceManager(ResourceManagerIdentifier id) throws ProductResourceRuntimeException {
        ServerResourceManager rm = resourceManagers.get(id);
        if (rm == null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("product", id.getProduct());
            params.put("module", id.getModule());
            // The error carries a message key plus the product and module as parameters, not a
            // preformatted text.
            throw new ProductResourceRuntimeException("pb.database.resources.managers.error.noManagerFound", params);
        }
        return rm;
    }

    private void convertProperties(Map<String, String> properties) throws ProductDataException {
        // The location paths are fetched from the data runtime manager on every call; nothing is
        // cached in this class.
        Map<String, String> dbPaths = dataRuntimeManager.getProductDataLocationPaths();
        // The map passed in is the configuration's own property map, which create and update then
        // hand to the resource manager.
        VariableSubstitution.substituteMapValues(properties, dbPaths);
    }

}
