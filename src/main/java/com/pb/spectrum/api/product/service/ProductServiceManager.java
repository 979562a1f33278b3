package com.pb.spectrum.api.product.service;

import com.g1.dcg.stage.DataMap;

import java.util.List;
import java.util.Map;

public interface ProductServiceManager
{
	ProductServiceResponse invokeService(String serviceName, List<DataMap> data) throws ProductServiceException;

	ProductServiceResponse invokeService(String serviceName, List<DataMap> data, Map<String, String> options)
			throws ProductServiceException;
}
