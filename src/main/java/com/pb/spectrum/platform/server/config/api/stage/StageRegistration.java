/*
 * Pairs a stage's metadata with the configuration it is registered under.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

public class StageRegistration
{
	private StageMetadata metadata;
	private StageRegistrationConfiguration configuration;

	/**
	 * The no-argument constructor and setters let the pair be filled field by field; both fields
	 * stay null until set.
	 */
	public StageRegistration()
	{
	}

	public StageRegistration(StageMetadata metadata, StageRegistrationConfiguration configuration)
	{
		this.metadata = metadata;
		this.configuration = configuration;
	}

	public StageMetadata getMetadata()
	{
		return metadata;
	}

	public void setMetadata(StageMetadata metadata)
	{
		this.metadata = metadata;
	}

	public StageRegistrationConfiguration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(StageRegistrationConfiguration configuration)
	{
		this.configuration = configuration;
	}
}
