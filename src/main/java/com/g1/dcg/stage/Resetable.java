/*
 * A single no-argument reset call that returns nothing.
 */
package com.g1.dcg.stage;

public interface Resetable
{
	void reset();
}
