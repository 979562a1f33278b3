/*
 * Checks, tests, increments and disables features by code; all but isValid can throw
 * LicenseException.
 */
package com.g1.dcg.stage;

public interface License
{
	void check(String featureCode) throws LicenseException;

	boolean isValid(String featureCode);

	void increment(String featureCode) throws LicenseException;

	void disable(String featureCode) throws LicenseException;
}
