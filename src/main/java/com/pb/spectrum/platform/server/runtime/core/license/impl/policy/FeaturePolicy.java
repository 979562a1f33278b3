package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.Feature;

/**
 * Applies a Feature to a Policy
 *
 */

public interface FeaturePolicy extends Policy {

	/**
	 * This method tests to see if this feature is enabled
	 * @param feature The feature flag to be checked
	 * @throws PolicyException if this feature is not enabled.
	 */
	public void complies(Feature feature) throws PolicyException;

}
