/*
 * Holds one process flow run's number, definition name, starter, lower-case state, start and
 * finish times, comments and per-activity states. The two string arrays are kept non-null by their
 * initial values and by their setters.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.io.Serializable;
import java.util.Date;

/**
 * The history record of one process flow run. The state is kept in lower case.
 */
public class ProcessFlowStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String processId;
	private int processNum;
	private String processFlowId;
	private String startedBy;
	private String state;
	private Date started;
	private Date finished;
	/**
	 * Both arrays start empty rather than null, and their setters swap null for a new empty array,
	 * so getComments and getActivitiesStatus never return null.
	 */
	private String[] comments = new String[0];
	private String[] activitiesStatus = new String[0];

	public void setProcessId(String processId)
	{
		this.processId = processId;
	}

	public int getProcessNum()
	{
		return processNum;
	}

	public void setProcessNum(int processNum)
	{
		this.processNum = processNum;
	}

	/**
	 * The name of the process flow definition.
	 */
	public String getProcessFlowId()
	{
		return processFlowId;
	}

	public void setProcessFlowId(String processFlowId)
	{
		this.processFlowId = processFlowId;
	}

	public String getStartedBy()
	{
		return startedBy;
	}

	public void setStartedBy(String startedBy)
	{
		this.startedBy = startedBy;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public Date getStarted()
	{
		return started;
	}

	public void setStarted(Date started)
	{
		this.started = started;
	}

	public Date getFinished()
	{
		return finished;
	}

	public void setFinished(Date finished)
	{
		this.finished = finished;
	}

	public String[] getComments()
	{
		return comments;
	}

	public void setComments(String[] comments)
	{
		// A non-null array is stored as given, not copied, so later writes to the caller's array
		// show up in this record and in what getComments returns.
		this.comments = comments != null ? comments : new String[0];
	}

	/**
	 * One entry per activity, "label: state".
	 */
	public String[] getActivitiesStatus()
	{
		return activitiesStatus;
	}

	public void setActivitiesStatus(String[] activitiesStatus)
	{
		this.activitiesStatus = activitiesStatus != null ? activitiesStatus : new String[0];
	}
}
