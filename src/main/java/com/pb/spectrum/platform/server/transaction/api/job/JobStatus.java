/*
 * Holds one job run's identity, submitter, lower-case status, start and finish times, comments and
 * three record counters, all set through plain setters. The processed total is derived from the
 * counters rather than stored.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The history record of one job run. The status is kept in lower case ("ready", "running", "paused",
 * "reporting", "succeeded", "failed", "cancelled").
 */
public class JobStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private int num;
	private String name;
	private String user;
	private String status;
	private Date started;
	private Date finished;
	/**
	 * Never null: it starts empty, and setComments stores a copy or a new empty list for null.
	 * getComments returns the held list, so callers that add to it change this record.
	 */
	private List<String> comments = new ArrayList<String>();
	private long recordsSucceeded;
	private long recordsFailed;
	private long recordsMalformed;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getNum()
	{
		return num;
	}

	public void setNum(int num)
	{
		this.num = num;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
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

	public List<String> getComments()
	{
		return comments;
	}

	public void setComments(List<String> comments)
	{
		// Copying means later changes to the caller's list don't reach this record.
		this.comments = comments != null ? new ArrayList<String>(comments) : new ArrayList<String>();
	}

	public long getRecordsSucceeded()
	{
		return recordsSucceeded;
	}

	public void setRecordsSucceeded(long recordsSucceeded)
	{
		this.recordsSucceeded = recordsSucceeded;
	}

	public long getRecordsFailed()
	{
		return recordsFailed;
	}

	public void setRecordsFailed(long recordsFailed)
	{
		this.recordsFailed = recordsFailed;
	}

	public long getRecordsMalformed()
	{
		return recordsMalformed;
	}

	public void setRecordsMalformed(long recordsMalformed)
	{
		this.recordsMalformed = recordsMalformed;
	}

	/**
	 * Sum of the three counters: for example, 5 succeeded, 2 failed and 1 malformed give 8. It is
	 * recomputed on each call, so it always matches the counters.
	 */
	public long getRecordsProcessed()
	{
		return recordsSucceeded + recordsFailed + recordsMalformed;
	}

	@Override
	public String toString()
	{
		return "JobStatus [id=" + id + ", num=" + num + ", name=" + name + ", user=" + user + ", status=" + status
				+ ", started=" + started + ", finished=" + finished + ", comments=" + comments + ", recordsSucceeded="
				+ recordsSucceeded + ", recordsFailed=" + recordsFailed + ", recordsMalformed=" + recordsMalformed + "]";
	}
}
