/*
 * A single no-argument dispose call that returns nothing and throws no checked exception.
 */
package com.g1.dcg.stage;

public interface Disposable
{
	void dispose();
}
