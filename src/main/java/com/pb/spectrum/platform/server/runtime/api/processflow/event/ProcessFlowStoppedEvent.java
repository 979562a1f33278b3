/*
 * A completion event that also carries a message. The state is passed by the caller rather than
 * fixed, so one class covers several stop outcomes.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;

public class ProcessFlowStoppedEvent extends ProcessFlowCompletedEvent
{
	private static final long serialVersionUID = 1L;

	private final String message;

	/**
	 * The message comes before the user here, while the parent constructor takes the user last.
	 */
	public ProcessFlowStoppedEvent(String processId, String processFlowId, ExecutionState state, String message,
			String user)
	{
		super(processId, processFlowId, state, user);
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
