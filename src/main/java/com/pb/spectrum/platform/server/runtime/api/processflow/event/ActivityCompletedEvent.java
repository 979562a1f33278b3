/*
 * Adds a message and a return code to the process id, activity id and state of ActivityEvent; the
 * return code is a Long, so it may be null.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;

public class ActivityCompletedEvent extends ActivityEvent
{
	private static final long serialVersionUID = 1L;

	private final String message;
	private final Long returnCode;

	public ActivityCompletedEvent(String processId, String activityId, ExecutionState state, String message,
			Long returnCode)
	{
		super(processId, activityId, state);
		this.message = message;
		this.returnCode = returnCode;
	}

	public String getMessage()
	{
		return message;
	}

	public Long getReturnCode()
	{
		return returnCode;
	}
}
