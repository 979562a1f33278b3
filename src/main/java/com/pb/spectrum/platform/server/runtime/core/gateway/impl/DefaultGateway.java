/*
 * Receives each service request, answers a PingService request at once with one shared response,
 * and otherwise stamps the request with a timestamp and a unique id before handing it to the
 * ServiceRouter. Any exception thrown during routing is turned into an error response through
 * ServiceGatewayException. A performance monitor is started for each call and stopped on every
 * exit path, including the ping shortcut.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.AuthenticationException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.service.impl.ServiceRouter;

import java.rmi.dgc.VMID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Gateway for processing service requests by routing them to the {@link ServiceRouter}.
 */
public class DefaultGateway implements ServiceGateway {
  private static Log log = LogFactory.getLog(ServiceGateway.class);

  /**
   * Returned as is for every ping, so ping replies carry no timestamp or request id.
   */
  private static final ServiceResponse pngMessage = new ServiceResponse();
  private static final String PING_SERVICE = "PingService";
  private ServiceRouter serviceRouter;

  public DefaultGateway(ServiceRouter serviceRouter) {
    this.serviceRouter = serviceRouter;
  }

  /**
   * Applies processing to a request given as a {@link ServiceRequest} and produces a response given as a
   * {@link ServiceResponse}.
   */
  @Override
  public ServiceResponse process(ServiceRequest request) {

    Monitor monitor = MonitorFactory.start("ServiceGateway");

    if (log.isTraceEnabled()) {
      log.trace("Processing new request " + request);
    }

    // A null request is replaced by an empty one so the service name lookup below cannot fail.
    if (request == null) {
      request = new ServiceRequest();
    }

    String serviceName = request.getServiceName();

    // Handle ping messages
    if (PING_SERVICE.equals(serviceName)) {
      // The ping path returns before the try/finally below, so the monitor has to be stopped here.
      monitor.stop();
      return pngMessage;
    }

    try {
      // Marks when the request entered routing; the response later gets its own stamp under the
      // same key.
      request.setContext("context.timestamp", Long.toString(System.currentTimeMillis()));

      ServiceResponse response = null;
      try {
        // Add a unique request id
        String requestID = new VMID().toString();
        request.setContext("request.id", requestID);

        response = serviceRouter.process(request);
      } catch (AuthenticationException e) {
        response = new ServiceGatewayException(e).toResponse();
      } catch (ServiceGatewayException e) {
        response = e.toResponse();
      } catch (Throwable t) {
        response = new ServiceGatewayException(t).toResponse();
      } finally {
        // Every catch branch assigns a response, so null here means the router itself returned
        // null, and that null is passed back.
        if (response != null)
          response.setContext("context.timestamp", Long.toString(System.currentTimeMillis()));
      }

      return response;
    } finally {
      monitor.stop();
    }
  }
}
