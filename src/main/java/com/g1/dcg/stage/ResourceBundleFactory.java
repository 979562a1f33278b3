/*
 * Creates a bundle by type and name, or throws ResourceBundlesNotSupportedException.
 */
package com.g1.dcg.stage;

public interface ResourceBundleFactory
{
	ResourceBundle create(String type, String name) throws ResourceBundlesNotSupportedException;
}
