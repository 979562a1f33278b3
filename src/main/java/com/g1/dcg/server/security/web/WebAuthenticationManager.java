/*
 * Keeps the web service authentication configurations that modules register and unregister. The
 * list is copy-on-write, so it can be read while other threads change it.
 */
package com.g1.dcg.server.security.web;

import com.pb.spectrum.api.security.WebserviceAuthenticationConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the web service authentication configurations the deployed modules provide.
 */
public class WebAuthenticationManager
{
	private final List<WebserviceAuthenticationConfiguration> configurations =
			new CopyOnWriteArrayList<WebserviceAuthenticationConfiguration>();

	public void register(WebserviceAuthenticationConfiguration configuration)
	{
		// Null is ignored, and a configuration equal to one already held is not added a second
		// time.
		if (configuration != null && !configurations.contains(configuration))
		{
			configurations.add(configuration);
		}
	}

	public void unregister(WebserviceAuthenticationConfiguration configuration)
	{
		configurations.remove(configuration);
	}
}
