package com.pb.spectrum.platform.server.common.deploy.car;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Gives modules HTTP clients that follow the JVM's network settings (proxies, trust stores).
 */
public class HttpClientFactory
{
	public CloseableHttpClient createHttpClient()
	{
		return HttpClients.createSystem();
	}
}
