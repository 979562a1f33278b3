/*
 * A serializable record of one dataflow run: the user, the dataflow id, the run mode, whether the
 * run was remote, the elapsed time and per-stage usage. It has no setters.
 */
package com.pb.spectrum.platform.server.runtime.api.stage.monitor;

import java.io.Serializable;
import java.util.List;

public class StageUsageEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String user;
	private String dataflowId;
	private String runMode;
	private boolean remote;
	private long elapsedTime;
	private List<StageUsageInfo> stageUsage;

	public StageUsageEvent(String user, String dataflowId, String runMode, boolean remote, long elapsedTime,
			List<StageUsageInfo> stageUsage)
	{
		this.user = user;
		this.dataflowId = dataflowId;
		this.runMode = runMode;
		this.remote = remote;
		this.elapsedTime = elapsedTime;
		// The list is kept as given, not copied, and may be null if the caller passes null.
		this.stageUsage = stageUsage;
	}

	public String getUser()
	{
		return user;
	}

	public String getDataflowId()
	{
		return dataflowId;
	}

	public String getRunMode()
	{
		return runMode;
	}

	public boolean isRemote()
	{
		return remote;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}

	public List<StageUsageInfo> getStageUsage()
	{
		return stageUsage;
	}
}
