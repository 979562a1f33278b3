/*
 * Carries a submitted job's fixed id and number, its file resources, and the runtime host and
 * port, which are set after construction. Until those setters run, toString shows a null hostname
 * and port 0.
 */
package com.pb.spectrum.platform.server.runtime.executors.api.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * What a job submission returns: the job's id and number, the client files it uses and the runtime address
 * where the client streams those files.
 */
public class JobSubmitInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String jobId;
	private final int jobNum;
	/**
	 * Starts empty. setFileResources stores its own copy, while getFileResources hands out this
	 * list itself, so anything added through the getter lands in this object.
	 */
	private Collection<FileResource> fileResources = new ArrayList<FileResource>();
	private String runtimeHostname;
	private int runtimePort;

	public JobSubmitInfo(String jobId, int jobNum)
	{
		this.jobId = jobId;
		this.jobNum = jobNum;
	}

	public String getJobId()
	{
		return jobId;
	}

	public int getJobNum()
	{
		return jobNum;
	}

	public Collection<FileResource> getFileResources()
	{
		return fileResources;
	}

	public void setFileResources(Collection<FileResource> fileResources)
	{
		// A null collection becomes an empty list, so getFileResources never returns null.
		this.fileResources = fileResources != null ? new ArrayList<FileResource>(fileResources) : new ArrayList<FileResource>();
	}

	public void setRuntimeHostname(String runtimeHostname)
	{
		this.runtimeHostname = runtimeHostname;
	}

	public void setRuntimePort(int runtimePort)
	{
		this.runtimePort = runtimePort;
	}

	@Override
	public String toString()
	{
		return "JobSubmitInfo [jobId=" + jobId + ", jobNum=" + jobNum + ", fileResources=" + fileResources
				+ ", runtimeHostname=" + runtimeHostname + ", runtimePort=" + runtimePort + "]";
	}
}
