package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.License;

/**
 * A license policy detects license problems.
 */

public interface LicensePolicy extends Policy {
        
	/**
	 * Method tests the <code>license</code> object to
	 * see if it violates any license restrictions
	 * @param license The license to be tested
	 * @throws PolicyException if a license violation was found
	 */
	public void complies(License license) throws PolicyException;

}
