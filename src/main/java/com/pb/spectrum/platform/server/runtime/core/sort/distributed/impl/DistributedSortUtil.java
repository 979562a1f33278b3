/*
 * Sorter count for one node: non-main nodes keep the requested count, and the main node scales it
 * by the multiplier.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

public class DistributedSortUtil {

	
	public static int getNumberOfSorters(int numSorters, double mainNodeMultiplier, boolean isMainNode) {
    	if (isMainNode) {
    		if (mainNodeMultiplier < 0) {
    			numSorters = 0;
    		} else {
	    		double value = numSorters * mainNodeMultiplier;
	    		numSorters = (int)Math.floor(value);
	    		// So 3 sorters at 0.25 runs 1, not 0; only a negative multiplier gives 0.
	    		numSorters = (numSorters == 0) ? 1 : numSorters;
    		}
    	}
    	
    	return numSorters;
	}
}
