/*
 * A snapshot of one dataflow run: its id, start and current timestamps, run flags, context values
 * and per-stage statistics. Context values are copied at construction and read by name. Stage
 * statistics are added one by one and keyed by id, name and label together, and callers read them
 * through an unmodifiable view.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataflowStatistics implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String dataflowId;
	private long startTimestamp;
	private long timestamp;
	private boolean started;
	private boolean stopped;
	private String runMode;
	private boolean remote;
	private boolean finalStatistics;
	private Map<String, Object> contextValues;
	/**
	 * Insertion order, so stages are listed in the order they were added.
	 */
	private Map<String, StageStatistics> stageStatistics = new LinkedHashMap<>();

	public DataflowStatistics(String dataflowId, long startTimestamp, long timestamp, boolean started,
			boolean stopped, String runMode, boolean remote, boolean finalStatistics, Map<String, Object> contextValues)
	{
		this.dataflowId = dataflowId;
		this.startTimestamp = startTimestamp;
		this.timestamp = timestamp;
		this.started = started;
		this.stopped = stopped;
		this.runMode = runMode;
		this.remote = remote;
		this.finalStatistics = finalStatistics;
		this.contextValues = contextValues != null ? new HashMap<>(contextValues) : new HashMap<>();
	}

	public String getDataflowId()
	{
		return dataflowId;
	}

	public long getStartTimestamp()
	{
		return startTimestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public String getRunMode()
	{
		return runMode;
	}

	public void setRunMode(String runMode)
	{
		this.runMode = runMode;
	}

	public boolean isRemote()
	{
		return remote;
	}

	public String getUser()
	{
		// Null when absent; a non-String CurrentUser value throws ClassCastException.
		return (String) contextValues.get("CurrentUser");
	}

	public Object getContextValue(String name)
	{
		return contextValues.get(name);
	}

	public void addStageStatistics(StageStatistics statistics)
	{
		if (statistics == null)
		{
			return;
		}
		// E.g. id "s1", name "Sort" and label null give the key "s1|Sort|null"; a later stage with
		// the same three values is ignored, not merged.
		String key = statistics.getStageId() + "|" + statistics.getStageName() + "|" + statistics.getStageLabel();
		stageStatistics.putIfAbsent(key, statistics);
	}

	public Map<String, StageStatistics> getStageStatistics()
	{
		return Collections.unmodifiableMap(stageStatistics);
	}

	@Override
	public String toString()
	{
		// Elapsed is timestamp minus startTimestamp, e.g. 5000 - 2000 gives 3000.
		return "DataflowStatistics[dataflowId=" + dataflowId + ", runMode=" + runMode + ", remote=" + remote
				+ ", started=" + started + ", stopped=" + stopped + ", final=" + finalStatistics + ", elapsed="
				+ (timestamp - startTimestamp) + "ns, stages=" + stageStatistics.values() + "]";
	}
}
