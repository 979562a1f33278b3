/*
 * Implementers report their VersionInfo through a single getter.
 */
package com.g1.dcg.component;

public interface Versionable
{
	VersionInfo getVersionInfo();
}
