/*
 * Serializable result of a service call: the service name, an error text and the returned records.
 */
package com.pb.spectrum.api.product.service;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.List;

public class ProductServiceResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String serviceName;
	private final String error;
	private final List<DataMap> dataMaps;

	public ProductServiceResponse(String serviceName, String error, List<DataMap> dataMaps)
	{
		this.serviceName = serviceName;
		this.error = error;
		// The list is kept as given, not copied, so the response shares it with the caller.
		this.dataMaps = dataMaps;
	}

	/**
	 * @return the error of the call, or null when it succeeded
	 */
	public String getError()
	{
		return error;
	}

	public List<DataMap> getDataMaps()
	{
		return dataMaps;
	}
}
