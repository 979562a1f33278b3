/*
 * The serializable base of process flow events. Each event records the process id, the flow id,
 * the execution state and the user, all final and set by the subclass constructor. It also stamps
 * the time at which the event object was built.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;

import java.io.Serializable;
import java.util.Date;

public abstract class ProcessFlowEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String processId;
	private final String processFlowId;
	private final ExecutionState state;
	private final String user;
	/**
	 * The initializer runs when the event is constructed, not when it is sent. On deserialization
	 * the stream restores the stored value, so the time survives a trip between nodes.
	 */
	private final Date timestamp = new Date();

	protected ProcessFlowEvent(String processId, String processFlowId, ExecutionState state, String user)
	{
		this.processId = processId;
		this.processFlowId = processFlowId;
		this.state = state;
		this.user = user;
	}

	public String getProcessId()
	{
		return processId;
	}

	public String getProcessFlowId()
	{
		return processFlowId;
	}

	public ExecutionState getState()
	{
		return state;
	}

	public String getUser()
	{
		return user;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String toString()
	{
		// The simple class name comes first, so each subclass is told apart in logs without
		// overriding this, for example "ProcessFlowStoppedEvent[processId=...]".
		return getClass().getSimpleName() + "[processId=" + processId + ", processFlowId=" + processFlowId
				+ ", state=" + state + ", user=" + user + ", timestamp=" + timestamp + "]";
	}
}
