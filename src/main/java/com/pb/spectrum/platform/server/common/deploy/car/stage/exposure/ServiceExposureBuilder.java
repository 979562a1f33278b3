/*
 * Factory for the two default exposures, both enabled: SOAP with no HTTP method, and REST
 * answering GET.
 */
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

public final class ServiceExposureBuilder
{
	private ServiceExposureBuilder()
	{
	}

	public static ServiceExposure createDefaultSOAP()
	{
		return new ServiceExposure("SOAP", null, true);
	}

	public static ServiceExposure createDefaultREST()
	{
		return new ServiceExposure("REST", "GET", true);
	}
}
