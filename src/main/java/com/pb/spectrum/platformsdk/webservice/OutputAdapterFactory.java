/*
 * Declares getName, through which an output adapter factory reports its name.
 */
package com.pb.spectrum.platformsdk.webservice;

public interface OutputAdapterFactory
{
	String getName();
}
