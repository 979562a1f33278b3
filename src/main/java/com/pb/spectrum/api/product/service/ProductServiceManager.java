/*
 * Invokes a named service on a list of DataMap records.
 */
package com.pb.spectrum.api.product.service;

import com.g1.dcg.stage.DataMap;

import java.util.List;

public interface ProductServiceManager
{
	ProductServiceResponse invokeService(String serviceName, List<DataMap> data) throws ProductServiceException;
}
