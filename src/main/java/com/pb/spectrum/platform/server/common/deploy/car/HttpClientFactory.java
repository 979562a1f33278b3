package com.pb.spectrum.platform.server.common.deploy.car;

/**
 * The HTTP client factory that module deployments are given.
 */
public class HttpClientFactory
{
}
