/*
 * Implementers provide a single no-argument dispose method that returns nothing.
 */
package com.g1.dcg.component;

public interface Disposable
{
	void dispose();
}
