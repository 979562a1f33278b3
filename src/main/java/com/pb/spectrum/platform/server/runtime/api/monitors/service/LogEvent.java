/*
 * Joins a service request with its response so that toString can render both as one log line.
 */
package com.pb.spectrum.platform.server.runtime.api.monitors.service;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

import java.io.Serializable;

public class LogEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ServiceRequest request;
	private final ServiceResponse response;

	public LogEvent(ServiceRequest request, ServiceResponse response)
	{
		this.request = request;
		this.response = response;
	}

	@Override
	public String toString()
	{
		// The request must not be null; the user shown is the request's context value under
		// "account.id".
		StringBuilder sb = new StringBuilder("ServiceRequestLog[service=").append(request.getServiceName())
				.append(", user=").append(request.getContext("account.id"))
				.append(", options=").append(request.getOptions())
				.append(", input=").append(request.getDataMaps());
		// With a null response only the service, user, options and input are printed, with no
		// error or output.
		if (response != null)
		{
			sb.append(", error=").append(response.getError()).append(", output=").append(response.getDataMaps());
		}
		return sb.append(']').toString();
	}
}
