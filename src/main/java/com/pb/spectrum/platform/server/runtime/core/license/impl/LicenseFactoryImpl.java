/*
 * Creates a fresh LicenseImpl for each module name, all sharing the manager injected through the
 * setter, which is passed on as is.
 */
package com.pb.spectrum.platform.server.runtime.core.license.impl;

import com.g1.dcg.license.License;
import com.g1.dcg.license.LicenseFactory;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;

public class LicenseFactoryImpl implements LicenseFactory {

	private LicenseRuntimeManager licenseRuntimeManager;

	public void setLicenseRuntimeManager(LicenseRuntimeManager mgr) {
		this.licenseRuntimeManager = mgr;
	}

	public com.g1.dcg.license.License newLicense(String module) {
		return new LicenseImpl(this.licenseRuntimeManager, module);
	}
}
