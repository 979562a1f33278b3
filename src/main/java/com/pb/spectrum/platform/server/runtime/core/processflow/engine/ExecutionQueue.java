package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.ActivityRunner;

/**
 * The Execution Queue Interface which accepts activity launch requests
 */
public interface ExecutionQueue {
	void startActivity(ActivityRunner runner);
}
