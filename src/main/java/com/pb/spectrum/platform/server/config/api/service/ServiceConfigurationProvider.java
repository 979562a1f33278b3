/*
 * Looks up a service's configuration by its name.
 */
package com.pb.spectrum.platform.server.config.api.service;

public interface ServiceConfigurationProvider
{
	ServiceConfiguration getService(String name);
}
