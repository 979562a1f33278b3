package com.pb.spectrum.platform.server.config.api.license;

/**
 * Reads the license, applies restriction updates and disables features by id.
 */
public interface LicenseConfigurationProvider
{
	License getLicense() throws LicenseConfigurationException;

	void updateRestriction(RestrictionUpdate update);

	void disableFeature(String featureId) throws LicenseConfigurationException;
}
