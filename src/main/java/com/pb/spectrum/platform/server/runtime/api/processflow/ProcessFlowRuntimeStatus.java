/*
 * Mutable status of one process flow run, filled in through setters. Only the state can be read
 * back, and the other fields show only in toString.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import java.io.Serializable;
import java.util.Date;

public class ProcessFlowRuntimeStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String processId;
	private String processFlowId;
	/**
	 * An int, so it reads 0 until set, whereas the strings and dates stay null.
	 */
	private int processNum;
	private Date started;
	private Date finished;
	private String startedByUser;
	/**
	 * A free string that is not tied to ExecutionState here, so setState accepts any value.
	 */
	private String state;

	public void setProcessId(String processId)
	{
		this.processId = processId;
	}

	public void setProcessFlowId(String processFlowId)
	{
		this.processFlowId = processFlowId;
	}

	public void setProcessNum(int processNum)
	{
		this.processNum = processNum;
	}

	public void setStarted(Date started)
	{
		this.started = started;
	}

	public void setFinished(Date finished)
	{
		this.finished = finished;
	}

	public void setStartedByUser(String startedByUser)
	{
		this.startedByUser = startedByUser;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	@Override
	public String toString()
	{
		return "ProcessFlowRuntimeStatus[processId=" + processId + ", processFlowId=" + processFlowId
				+ ", processNum=" + processNum + ", state=" + state + ", started=" + started + ", finished="
				+ finished + ", startedBy=" + startedByUser + "]";
	}
}
