/*
 * Creates the License through which a stage checks the features of a module.
 */
package com.g1.dcg.license;

public interface LicenseFactory
{
	License newLicense(String module);
}
