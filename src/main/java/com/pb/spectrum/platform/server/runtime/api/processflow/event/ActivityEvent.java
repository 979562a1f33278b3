/*
 * Base of activity events: a process id, an activity id and an execution state, all set once in
 * the constructor, plus a timestamp.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;

import java.io.Serializable;
import java.util.Date;

public abstract class ActivityEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String processId;
	private final String activityId;
	private final ExecutionState state;
	/**
	 * Taken when the event object is built, not passed in, and serialization carries it along
	 * unchanged.
	 */
	private final Date timestamp = new Date();

	protected ActivityEvent(String processId, String activityId, ExecutionState state)
	{
		this.processId = processId;
		this.activityId = activityId;
		this.state = state;
	}

	public String getProcessId()
	{
		return processId;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public ExecutionState getState()
	{
		return state;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String toString()
	{
		// Uses the runtime subclass's simple name, as in "ActivityCompletedEvent[...]", but prints
		// only these base fields.
		return getClass().getSimpleName() + "[processId=" + processId + ", activityId=" + activityId + ", state="
				+ state + ", timestamp=" + timestamp + "]";
	}
}
