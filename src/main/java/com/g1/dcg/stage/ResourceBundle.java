/*
 * Empty interface that ResourceBundleFactory returns; it shares its simple name with
 * java.util.ResourceBundle.
 */
package com.g1.dcg.stage;

public interface ResourceBundle
{
}
