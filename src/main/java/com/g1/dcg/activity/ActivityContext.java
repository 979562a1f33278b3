/*
 * Lets an activity look up a service object by its interface class.
 */
package com.g1.dcg.activity;

public interface ActivityContext
{
	Object getInterface(Class ifaceClass);
}
