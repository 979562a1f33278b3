/*
 * Declares getName, through which an input adapter factory reports its name.
 */
package com.pb.spectrum.platformsdk.webservice;

public interface InputAdapterFactory
{
	String getName();
}
