/*
 * Submits a process flow by name with its settings and returns the runtime's submit info.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;

public interface ProcessFlowRuntimeProvider
{
	ProcessFlowSubmitInfo submitProcessFlow(String processFlowName, ProcessflowSettings processflowSettings);
}
