/*
 * Declares how exposed entities are looked up by EntityType: one by name, typed by the caller's
 * Version subtype, or all of one type. Both calls may throw ExposureConfigurationException.
 */
package com.pb.spectrum.platform.server.config.api.exposure;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.Collection;

public interface ExposureConfigurationProvider
{
	<T extends Version> T getExposedEntity(String name, EntityType type) throws ExposureConfigurationException;

	Collection<Version> listExposedEntities(EntityType type) throws ExposureConfigurationException;
}
