/*
 * Serves product resource configurations by identifier or by product and module, and accepts file
 * overrides for a module. It also receives reports of resources being created or removed on
 * cluster nodes.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Collection;

public interface ProductResourceConfigurationProvider
{
	ProductResourceConfiguration get(ProductResourceIdentifier id) throws ProductResourceConfigurationException;

	Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product, String module)
			throws ProductResourceConfigurationException;

	void setOverrides(String product, String module, ProductResourceFileOverrides overrides)
			throws ProductResourceConfigurationException;

	/**
	 * Each lifecycle callback names the cluster node it comes from. A creation success carries the
	 * artifacts the resource brought up; a failure carries a message.
	 */
	void resourceCreationStart(ProductResourceIdentifier id, String clusterNodeId);

	void resourceCreationSuccess(ProductResourceIdentifier id, ProductResourceArtifacts artifacts, String clusterNodeId);

	void resourceCreationFailed(ProductResourceIdentifier id, String clusterNodeId, String message);

	void resourceRemovalSuccess(ProductResourceIdentifier id, String clusterNodeId);

	void resourceRemovalFailure(ProductResourceIdentifier id, String clusterNodeId, String message);
}
