package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.gateway.Gateway;
import com.g1.dcg.message.Message;
import com.g1.dcg.server.security.AuthenticationException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * An adapter exposing a {@link ServiceGateway} as a {@link Gateway}.
 */
public class GatewayAdapter implements Gateway {

  private ServiceGateway serviceGateway;
  private boolean convertStatus = false;

  /**
   * Set the service gateway.
   * 
   * @param serviceGateway
   *          the service gateway
   */
  public void setServiceGateway(ServiceGateway serviceGateway) {
    this.serviceGateway = serviceGateway;
  }

  /**
   * Set whether the status should be converted by default.
   * 
   * @param convertStatus
   *          the boolean stating whether to convert the status
   */
  public void setConvertStatus(boolean convertStatus) {
    this.convertStatus = convertStatus;
  }

  /**
   * Process a message.
   */
  @Override
  public Message process(Message input) {
    try {
      ServiceRequest request = ServiceRequestConverter.convert(input);
      ServiceResponse response = serviceGateway.process(request);
      String convert = request.getContext("g1.client.status.convert");
      boolean convertStatus = convert != null ? Boolean.valueOf(convert).booleanValue() : this.convertStatus;
      return ServiceResponseConverter.convert(response, convertStatus);
    }
    catch (ServiceGatewayException e) {
      throw new RuntimeException(e);
    }
    catch (AuthenticationException e) {
      // the login woven around the gateway refused the request: reply with the error
      return ServiceResponseConverter.convert(new ServiceGatewayException(e).toResponse(), convertStatus);
    }
  }
}
