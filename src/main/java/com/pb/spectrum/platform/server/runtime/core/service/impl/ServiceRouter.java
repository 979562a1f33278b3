package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes service requests for processing. All requests are currently
 * processed locally by a LocalMessageProcessor.
 */
public class ServiceRouter {

    private static final Logger logger = LoggerFactory.getLogger(ServiceRouter.class);

    private LocalMessageProcessor localMessageProcessor;

    /**
     * Sets the service runtime manager used for services processing
     * messages from this router in this VM.
     *
     * @param runtimeManager the manager for this VM.
     */
    public void setServiceRuntimeManager(ServiceRuntimeManager runtimeManager) {
        this.localMessageProcessor = new LocalMessageProcessor(runtimeManager);
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * Processes the request and returns its response.
     *
     * @param request given request.
     * @return the response for the request.
     */
    public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {

        Monitor monitor = MonitorFactory.start("ServiceRouter");
        try {
            //for now its only local
            return this.localMessageProcessor.process(request);
        } finally {
            monitor.stop();
        }
    }

}
