/*
 * Mutable, serializable snapshot of a job run, the type ProductJobExecutor.getExecutionState
 * returns: job id, history id, name, times, status, comments, record counts and user name.
 */
package com.pb.spectrum.api.product.job;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Filled through setters; only the status has a getter, though every field is written out when the
 * object is serialized.
 */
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
	/**
	 * recordsProcessed is stored on its own and is not computed from the succeeded, failed and
	 * malformed counts.
	 */
	private long recordsProcessed;
	private long recordsSucceeded;
	private long recordsFailed;
	private long recordsMalformed;
	private String userName;

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public void setJobHistoryId(int jobHistoryId)
	{
		this.jobHistoryId = jobHistoryId;
	}

	public void setJobName(String jobName)
	{
		this.jobName = jobName;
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
	 * The list is kept as given, not copied.
	 */
	public void setComments(List<String> comments)
	{
		this.comments = comments;
	}

	public void setRecordsProcessed(long recordsProcessed)
	{
		this.recordsProcessed = recordsProcessed;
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

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
}
