package com.pb.spectrum.platform.server.config.api.resource;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.io.Serializable;
import java.util.Set;

/**
 * What a resource brought up on a node: its version, its expiration and the stages it provides.
 */
public class ProductResourceArtifacts implements Serializable
{
	private final ProductResourceIdentifier id;
	private final VersionInfo versionInfo;
	private final ExpirationInfo expirationInfo;
	private final Set<StageMetadata> stages;

	public ProductResourceArtifacts(ProductResourceIdentifier id, VersionInfo versionInfo, ExpirationInfo expirationInfo,
			Set<StageMetadata> stages)
	{
		this.id = id;
		this.versionInfo = versionInfo;
		this.expirationInfo = expirationInfo;
		this.stages = stages;
	}
}
