package com.pb.spectrum.platform.server.config.api.license;

/**
 * Supplies the PlatformMapping in use.
 */
public interface PlatformMappingConfigurationProvider
{
	PlatformMapping getPlatformMapping();
}
