package com.pb.spectrum.api.messages;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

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

	public int getJobNum()
	{
		return jobNum;
	}

	public void setJobNum(int jobNum)
	{
		this.jobNum = jobNum;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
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

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public List<String> getComments()
	{
		return comments;
	}

	public void setComments(List<String> comments)
	{
		this.comments = comments;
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

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}
}
