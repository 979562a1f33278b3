/*
 * Starts, stops or cancels a micro flow chosen by selector id.
 */
package com.pb.spectrum.platform.server.runtime.api.microflow;

public interface MicroFlowRuntimePublisher
{
	void startFlow(String selectorId, MicroFlowStartRequest startRequest);

	void stopFlow(String selectorId);

	void cancelFlow(String selectorId);
}
