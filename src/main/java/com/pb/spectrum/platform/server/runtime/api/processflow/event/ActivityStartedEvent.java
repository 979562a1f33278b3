/*
 * An activity event that is always in the RUNNING state. Besides the process and activity ids it
 * passes up to ActivityEvent, it carries the activity's label and the id of its parent process.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;

public class ActivityStartedEvent extends ActivityEvent
{
	private static final long serialVersionUID = 1L;

	private final String label;
	private final String parentProcessId;

	public ActivityStartedEvent(String processId, String activityId, String label, String parentProcessId)
	{
		// The state is fixed here, so callers never pass one.
		super(processId, activityId, ExecutionState.RUNNING);
		this.label = label;
		this.parentProcessId = parentProcessId;
	}

	public String getLabel()
	{
		return label;
	}
}
