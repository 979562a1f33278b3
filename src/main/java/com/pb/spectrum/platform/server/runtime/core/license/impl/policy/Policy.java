package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

/**
 * All Licensing Policies must implement at least one of the 
 * ****Policy interfaces below.
 *
 */
public interface Policy {
	
	/**
	 * Policies have different types - these are the current
	 * types
	 */
	public static final int USAGE = 1;
	public static final int EXPIRATION = 2;
	public static final int FEATURE = 3;
	public static final int LICENSE = 4;
	public static final int RESTRICTION = 9;	// this is a combination of USAGE & EXPIRATION

	/**
     * Provide a string containing the name of this policy
	 * @return the Name given to this policy
	 */
	public String getName();
	
	/**
     * Get the Type for this policy.
	 * @return the Type for this policy
	 */
	public int getType();

}
