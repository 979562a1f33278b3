/*
 * Registers stages with the runtime, optionally as an update, and unregisters them by name.
 */
package com.pb.spectrum.platform.server.runtime.api.stage;

import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

public interface StageRuntimePublisher
{
	void register(StageRegistration registration, boolean update) throws StageRuntimeException;

	void unregister(String name);
}
