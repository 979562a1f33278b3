package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.UnauthorizedAccessException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDeniedException;

/**
 * Gateway for in-VM or local messages.
 * <p/>
 * Processes a request by sending it to this VM's
 * ServiceRuntimeManager for processing.
 */
public class LocalMessageProcessor implements ServiceGateway {

    private static final Log log = LogFactory.getLog(LocalMessageProcessor.class);

    private ServiceRuntimeManager serviceRuntimeManager;

    /**
     * Returns an ServiceGateway instance that can process local messages in the VM.
     *
     * @param runtimeManager runtime manager for the local VM.
     */
    public LocalMessageProcessor(ServiceRuntimeManager runtimeManager) {
        this.serviceRuntimeManager = runtimeManager;
    }

    /**
     * Processes the specified Request in the local VM.
     *
     * @param request given service request.
     * @return given response for request.
     */
    @Override
    public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
        if (log.isDebugEnabled()) {
            log.debug("Processing Message locally: service=" + request.getServiceName());
        }

        try {
            return this.serviceRuntimeManager.process(request);
        } catch (AccessDeniedException e) {
            log.warn("Access denied. service=" + request.getServiceName() + ", user=" + SecurityHelper.getInstance().getLoggedInUsername());
            log.debug(e);
            throw new ServiceGatewayException(new UnauthorizedAccessException());
        } catch (Exception e) {
            throw new ServiceGatewayException(e);
        }
    }
}
