package com.pb.spectrum.platform.server.runtime.core.datamanager;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.runtime.api.datamanager.ProductDataRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datamanager.ProductDataRuntimePublisher;

import java.util.Map;

/**
 * This interface extends the {@link ProductDataRuntimeProvider} interface to
 * add methods for registering and unregistering products as a
 * {@link ProductDataRuntimePublisher}. To be registered product must
 * be represented as a zip file.
 */
public interface ProductDataRuntimeManager
    extends ProductDataRuntimeProvider, ProductDataRuntimePublisher
{
    /**
     * Register new products
     * @param productDataZip {@link ProductDataZip} array of product data
     */
    void register(final ProductDataZip...productDataZip) throws ProductDataException;

    /**
     * Unregister previously registered products
     * @param productName Name of the product to be unregistered
     */
    void unregister(final String productName) throws ProductDataException;

    /**
     * Checks if the product already exists
     */
	boolean isExisting(final ProductDataMetadata productMetadata);
	
	/**
	 * Get Location paths of all product data
	 * Key will contain product name and value will be location path very specific to partner implementation
	 */
	public Map<String, String> getProductDataLocationPaths() throws ProductDataException;
	 /**
     * Download the product to local file systems
     * @param zipFileName zip file to zip the product
     */
	void downloadIfNecessary(final String zipFileName) throws ProductDataException;
}
