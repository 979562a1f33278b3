/*
 * Registers and unregisters input and output adapter factories; the overload is chosen by argument
 * type, and each register has an unregister for the same type.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest;

import com.pb.spectrum.platformsdk.webservice.InputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterFactory;

public interface RESTAdapterRuntimeManager
{
	void register(InputAdapterFactory inputAdapter);

	void unregister(InputAdapterFactory inputAdapter);

	void register(OutputAdapterFactory outputAdapter);

	void unregister(OutputAdapterFactory outputAdapter);
}
