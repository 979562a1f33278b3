/*
 * Adapts the product-level service API onto ServiceRuntimeManager. Each call packs the service
 * name, data maps and options into a ServiceRequest, runs it through process, and copies the
 * response's name, error and data maps into a ProductServiceResponse. The runtime manager must be
 * injected through setServiceRuntimeManager before any invocation. An error reported by the
 * runtime comes back inside the response rather than being thrown here.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.product.service.ProductServiceException;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.product.service.ProductServiceResponse;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;

import java.util.List;
import java.util.Map;

public class ProductServiceManagerImpl implements ProductServiceManager {

	private ServiceRuntimeManager serviceRuntimeManager;
	
	public void setServiceRuntimeManager(ServiceRuntimeManager mgr){
		this.serviceRuntimeManager = mgr;
	}
	
	public ProductServiceResponse invokeService(String serviceName,
                                                List<DataMap> data) throws ProductServiceException {
		
		// Delegates with null options, so the request carries no options map.
		return invokeService( serviceName, data, null );
	}
	
	public ProductServiceResponse invokeService(String serviceName,
                                                List<DataMap> data, Map<String, String> options) throws ProductServiceException {
		
		ServiceRequest serviceRequest = new ServiceRequest();
		serviceRequest.setServiceName( serviceName );
		serviceRequest.setDataMaps( data );
		serviceRequest.setOptions( options );
		
		ServiceResponse response = serviceRuntimeManager.process( serviceRequest );
		
		// The service name is taken from the response, not from the argument passed in.
		ProductServiceResponse psr = 
			new ProductServiceResponse( 
					response.getServiceName(),
					response.getError(),
					response.getDataMaps() );
		
		return psr;
	}

}
