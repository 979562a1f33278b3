package com.pb.spectrum.example.misc;

import com.pb.spectrum.platformsdk.webservice.InputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceInputAdapterFactory;

/**
 * A REST input adapter factory of the example module.
 */
@WebServiceInputAdapterFactory
public class ExampleInputAdapterFactory implements InputAdapterFactory
{
	@Override
	public String getName()
	{
		// A fixed name, the same on every call and for every instance.
		return "ExampleInput";
	}
}
