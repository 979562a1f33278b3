/*
 * Unregisters an activity given its name and its type.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

public interface ProcessFlowRuntimePublisher
{
	void unregister(String activityName, String activityType);
}
