package com.pb.spectrum.platform.server.config.api.microflow;

public interface MicroFlowConfigurationProvider
{
	MicroFlowConfiguration getMicroFlowConfiguration();

	/**
	 * Factor applied to the runners the requesting node starts; below 0 it starts none.
	 */
	double getMultiplier();
}
