/*
 * Wraps each DefaultGateway.process(ServiceRequest) call so that, when the ServiceRequest monitor
 * is enabled for that service, a LogEvent pairing the request with a copy of the response is
 * dispatched afterwards. Input data maps are cloned before proceeding and put back on the request
 * afterwards. The declared precedence runs ServiceProcessAspect ahead of this aspect.
 */
package com.pb.spectrum.platform.server.runtime.core.service.monitor;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.monitors.EventDispatcher;
import com.pb.spectrum.platform.server.runtime.core.monitors.MonitorRuntimeManager;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclarePrecedence;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
@DeclarePrecedence("com.pb.spectrum.platform.server.runtime.core.service.impl.ServiceProcessAspect, com.pb.spectrum.platform.server.runtime.core.service.monitor.ServiceRequestMonitor")
public class ServiceRequestMonitor {

	/**
	 * Both collaborators are injected through setters and must be set before any advised call,
	 * since isEnabled and the finally block use them unchecked.
	 */
	private MonitorRuntimeManager monitorRuntimeManager;
	private EventDispatcher dispatcher;

	public void setMonitorRuntimeManager(MonitorRuntimeManager monitorRuntimeManager){
		this.monitorRuntimeManager = monitorRuntimeManager;
	}
	
	public void setDispatcher(EventDispatcher dispatcher){
		this.dispatcher = dispatcher;
	}

	@Around("processRequest(request)")
	public ServiceResponse executeProcessRequest(ServiceRequest request, ProceedingJoinPoint jp) throws Throwable {

		// When disabled, the call proceeds with no copying or dispatch.
		if(!isEnabled(request.getServiceName()))
			return (ServiceResponse) jp.proceed(new Object[] {request});

		ServiceResponse responseCopy	= null;
		List<DataMap> inputData			= new ArrayList<DataMap>();
		
		// Clones are taken before proceeding so the maps restored in the finally block are the
		// input as passed in.
		for(DataMap dataMap : request.getDataMaps()) {
			inputData.add((DataMap)dataMap.clone());
		}		
		
		ServiceResponse response = null;
		try {			
			response = (ServiceResponse) jp.proceed(new Object[] {request});
			if(response!=null){
				// Stays null if processing throws or returns null.
				responseCopy = (ServiceResponse)response.clone();
			}
			return response;
		}
		finally {
			//Restore the input so that the user sees what hes passed in!
			request.setDataMaps(inputData);
			// Runs even when processing throws, in which case the event carries a null response
			// copy.
			dispatcher.dispatch(new LogEvent(request, responseCopy ));
		}
	}

	@Pointcut("execution(* com.pb.spectrum.platform.server.runtime.core.gateway.impl.DefaultGateway.process(com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest)) && args(request)")
	public void processRequest(ServiceRequest request) {}

	private boolean isEnabled(String name){
		return monitorRuntimeManager.isEnabled(MonitorType.ServiceRequest, name);
	}
}
