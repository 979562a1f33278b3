package com.g1.dcg.gateway.transport;

/**
 * Receives the client connections of a transport and hands their messages to a gateway.
 */
public interface GatewayListener
{
}
