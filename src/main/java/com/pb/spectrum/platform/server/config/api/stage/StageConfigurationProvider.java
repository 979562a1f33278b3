/*
 * Receives stage metadata to register, as new or as an update, and to unregister.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

public interface StageConfigurationProvider
{
	void registerStage(StageMetadata metadata, boolean update);

	void unregisterResourceStage(StageMetadata metadata, boolean deleted);
}
