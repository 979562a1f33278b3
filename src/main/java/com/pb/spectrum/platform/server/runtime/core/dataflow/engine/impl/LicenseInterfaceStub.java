/*
 * Permissive License that never throws and reports every feature as valid; increment and disable
 * do nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.License;
import com.g1.dcg.stage.LicenseException;

/**
 * License implementation that accepts every feature.
 */
public class LicenseInterfaceStub implements License {

	@Override
	public void check(String featureCode) throws LicenseException { }

	@Override
	public boolean isValid(String featureCode) {
		// Returns true whatever featureCode is, including null.
		return true;
	}

	@Override
	public void increment(String featureCode) throws LicenseException {	}

	@Override
	public void disable(String featureCode) throws LicenseException { }

}
