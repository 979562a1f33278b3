/*
 * Takes a row limit as an int through one setter that returns nothing.
 */
package com.g1.dcg.stage;

public interface MaxRows
{
	void setMaxRows(int maxRows);
}
