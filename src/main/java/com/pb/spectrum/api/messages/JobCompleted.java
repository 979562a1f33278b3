/*
 * Mutable, serializable record of a finished job: its id, number, name, start and finish times,
 * status, comments, record counts and user.
 */
package com.pb.spectrum.api.messages;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Filled through setters; only the id and status have getters, while the other fields are still
 * written out when the object is serialized.
 */
public class JobCompleted implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private int jobNum;
	private String name;
	private Date started;
	private Date finished;
	private String status;
	private List<String> comments;
	/**
	 * The succeeded, failed and malformed counts are three separate longs, none derived from
	 * another.
	 */
	private long recordsSucceeded;
	private long recordsFailed;
	private long recordsMalformed;
	private String user;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setJobNum(int jobNum)
	{
		this.jobNum = jobNum;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setStarted(Date started)
	{
		this.started = started;
	}

	public void setFinished(Date finished)
	{
		this.finished = finished;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * The list is kept as given, not copied, so later changes to the caller's list show here.
	 */
	public void setComments(List<String> comments)
	{
		this.comments = comments;
	}

	public void setRecordsSucceeded(long recordsSucceeded)
	{
		this.recordsSucceeded = recordsSucceeded;
	}

	public void setRecordsFailed(long recordsFailed)
	{
		this.recordsFailed = recordsFailed;
	}

	public void setRecordsMalformed(long recordsMalformed)
	{
		this.recordsMalformed = recordsMalformed;
	}

	public void setUser(String user)
	{
		this.user = user;
	}
}
