/*
 * Carries what is needed to start a micro flow: the job id and number, the stage name and label,
 * the settings string, the options, an instance count, optional target nodes, the user and the
 * server id. Every field is set once in the constructor. The options map and the node set are this
 * object's own copies, but the getters return those copies themselves, so changes a caller makes
 * through them alter the request.
 */
package com.pb.spectrum.platform.server.runtime.api.microflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MicroFlowStartRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String jobId;
	private final String jobNum;
	private final String stageName;
	private final String stageLabel;
	private final String settings;
	private final Map<String, String> options;
	private final int numInstances;
	private final Set<String> nodes;
	private final String username;
	private final String serverId;

	public MicroFlowStartRequest(String jobId, String jobNum, String stageName, String stageLabel, String settings,
			Map<String, String> options, int numInstances, Set<String> nodes, String username, String serverId)
	{
		this.jobId = jobId;
		this.jobNum = jobNum;
		this.stageName = stageName;
		this.stageLabel = stageLabel;
		this.settings = settings;
		// A null options map becomes empty, so getOptions never returns null.
		this.options = options != null ? new HashMap<>(options) : new HashMap<>();
		this.numInstances = numInstances;
		// Unlike options, null nodes stay null, so callers of getNodes must handle null as well as
		// a set.
		this.nodes = nodes != null ? new HashSet<>(nodes) : null;
		this.username = username;
		this.serverId = serverId;
	}

	public String getJobId()
	{
		return jobId;
	}

	public String getJobNum()
	{
		return jobNum;
	}

	public String getStageName()
	{
		return stageName;
	}

	public String getStageLabel()
	{
		return stageLabel;
	}

	public String getSettings()
	{
		return settings;
	}

	public Map<String, String> getOptions()
	{
		return options;
	}

	public int getNumInstances()
	{
		return numInstances;
	}

	public Set<String> getNodes()
	{
		return nodes;
	}

	public String getUsername()
	{
		return username;
	}

	public String getServerId()
	{
		return serverId;
	}

	@Override
	public String toString()
	{
		// Settings and options are left out of the printed form.
		return "MicroFlowStartRequest[jobId=" + jobId + ", jobNum=" + jobNum + ", stageName=" + stageName
				+ ", stageLabel=" + stageLabel + ", numInstances=" + numInstances + ", nodes=" + nodes + ", username="
				+ username + ", serverId=" + serverId + "]";
	}
}
