package com.pb.spectrum.platform.server.common.debug;

/**
 * Told of the beans of each deployed module, for debugging tools.
 */
public interface DebugRegistrar
{
	void register(String beanName, Object bean);

	void unregister(String beanName, Object bean);
}
