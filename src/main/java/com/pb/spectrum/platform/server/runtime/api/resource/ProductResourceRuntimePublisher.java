/*
 * The contract for creating, updating and deleting product resources at runtime. Create and update
 * take a full configuration, and delete takes only its identifier. Each operation reports failure
 * with the same checked exception.
 */
package com.pb.spectrum.platform.server.runtime.api.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

public interface ProductResourceRuntimePublisher
{
	void createProductResource(ProductResourceConfiguration resourceConfiguration) throws ProductResourceRuntimeException;

	void updateProductResource(ProductResourceConfiguration resourceConfiguration) throws ProductResourceRuntimeException;

	/**
	 * Only the identifier is needed to remove a resource, so no configuration has to be loaded
	 * first.
	 */
	void deleteProductResource(ProductResourceIdentifier configId) throws ProductResourceRuntimeException;
}
