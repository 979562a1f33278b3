package com.g1.dcg.license;

/**
 * The licence of one module as a stage sees it: features are checked out on first use and checked in on close.
 */
public interface License
{
	void check(String featureCode) throws LicenseException;

	boolean isValid(String featureCode);

	void close();
}
