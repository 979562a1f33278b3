// Stands in for the licence server (LicenseConfigurationProvider): its licence grants no module, so every feature is refused.
package com.pb.spectrum.platform.server.config.license.stub;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.license.RestrictionUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubLicenseConfigurationProvider implements LicenseConfigurationProvider
{
	private static final Logger logger = LoggerFactory.getLogger(StubLicenseConfigurationProvider.class);

	/** No CPU limit, no host, no OS and no module: nothing is granted. */
	private final License license = new License();

	@Override
	public License getLicense()
	{
		return license;
	}

	@Override
	public void updateRestriction(RestrictionUpdate update)
	{
		// the licence holds no module, hence no restriction to record usages against
		logger.warn("Restriction {} is not in the licence; update ignored", update.getRestrictionId());
	}

	@Override
	public void disableFeature(String featureId) throws LicenseConfigurationException
	{
		throw new LicenseConfigurationException("Feature " + featureId + " is not in the licence");
	}
}
