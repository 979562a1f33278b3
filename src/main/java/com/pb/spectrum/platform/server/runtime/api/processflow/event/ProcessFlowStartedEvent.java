/*
 * The start event of a process flow; it hands the process id, flow id, state and user to
 * ProcessFlowEvent unchanged.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;

public class ProcessFlowStartedEvent extends ProcessFlowEvent
{
	private static final long serialVersionUID = 1L;

	public ProcessFlowStartedEvent(String processId, String processFlowId, ExecutionState state, String user)
	{
		super(processId, processFlowId, state, user);
	}
}
