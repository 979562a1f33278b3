/*
 * Abstract base for the stages a module declares; it holds only the stage's metadata, set once
 * through the protected constructor that each subclass calls.
 */
package com.pb.spectrum.platform.server.common.deploy.car.component;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

/**
 * A stage a module declares.
 */
public abstract class StageSpecification
{
	private final StageMetadata metadata;

	protected StageSpecification(StageMetadata metadata)
	{
		this.metadata = metadata;
	}

	public StageMetadata getMetadata()
	{
		return metadata;
	}
}
