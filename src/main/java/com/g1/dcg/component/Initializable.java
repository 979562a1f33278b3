/*
 * Implementers provide a single initialize method that may throw any exception.
 */
package com.g1.dcg.component;

public interface Initializable
{
	void initialize() throws Exception;
}
