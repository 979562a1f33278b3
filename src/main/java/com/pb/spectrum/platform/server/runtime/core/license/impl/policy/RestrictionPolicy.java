package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.Restriction;

/**
 * An Restriction Policy checks to see if an Restriction is valid or not.
 *
 */
public interface RestrictionPolicy {
        
	public void complies(Restriction restriction, String parentName) throws PolicyException;

}
