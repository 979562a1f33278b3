/*
 * A named input or output location of an activity, holding an untyped location object.
 */
package com.g1.dcg.activity;

public interface ActivityLocation
{
	String getName();

	Object getLocation();
}
