/*
 * Mutable status of one activity in a process flow. Apart from the activity id, every field is
 * write-only and shows only in toString.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import java.io.Serializable;
import java.util.Date;

public class ActivityRuntimeStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String processId;
	private String activityId;
	private String label;
	private String state;
	private Date started;
	private Date finished;
	private String comment;
	/**
	 * A Long rather than a long, so it stays null until a code is set and prints as "null".
	 */
	private Long returnCode;

	public void setProcessId(String processId)
	{
		this.processId = processId;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public void setActivityId(String activityId)
	{
		this.activityId = activityId;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public void setStarted(Date started)
	{
		this.started = started;
	}

	public void setFinished(Date finished)
	{
		this.finished = finished;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setReturnCode(Long returnCode)
	{
		this.returnCode = returnCode;
	}

	@Override
	public String toString()
	{
		// Dates print through Date.toString, and unset fields print as "null".
		return "ActivityRuntimeStatus[processId=" + processId + ", activityId=" + activityId + ", label=" + label
				+ ", state=" + state + ", started=" + started + ", finished=" + finished + ", returnCode="
				+ returnCode + ", comment=" + comment + "]";
	}
}
