package com.pb.spectrum.api.product.job;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ProductJobExecutionStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String jobId;
	private int jobHistoryId;
	private String jobName;
	private Date started;
	private Date finished;
	private String status;
	private List<String> comments;
	private long recordsProcessed;
	private long recordsSucceeded;
	private long recordsFailed;
	private long recordsMalformed;
	private String userName;

	public String getJobId()
	{
		return jobId;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public int getJobHistoryId()
	{
		return jobHistoryId;
	}

	public void setJobHistoryId(int jobHistoryId)
	{
		this.jobHistoryId = jobHistoryId;
	}

	public String getJobName()
	{
		return jobName;
	}

	public void setJobName(String jobName)
	{
		this.jobName = jobName;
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

	public long getRecordsProcessed()
	{
		return recordsProcessed;
	}

	public void setRecordsProcessed(long recordsProcessed)
	{
		this.recordsProcessed = recordsProcessed;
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

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
}
