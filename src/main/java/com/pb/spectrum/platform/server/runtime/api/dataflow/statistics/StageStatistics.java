/*
 * Per-stage statistics: identity, timestamps, lifecycle flags, options, extra stage data and the
 * statistics of its input and output ports. Totals such as records read or written and blocking
 * times are summed over the port lists on each call. merge combines another instance of the same
 * stage into this one, joining ports by name through PortStatistics.merge, so totals read
 * afterwards cover both instances.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StageStatistics implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String stageId;
	private String stageName;
	private String stageLabel;
	private long startTimestamp;
	private long timestamp;
	private boolean started;
	private boolean closed;
	private boolean terminatingStage;
	/**
	 * Copied at construction in insertion order; merge only adds keys not already present.
	 */
	private Map<String, Object> stageData;
	private Map<String, String> options = new HashMap<>();
	private int runtimeInstances = 1;
	private List<PortStatistics> inputPortStatistics = new ArrayList<>();
	private List<PortStatistics> outputPortStatistics = new ArrayList<>();

	public StageStatistics(String stageId, String stageName, String stageLabel, long startTimestamp, long timestamp,
			boolean started, boolean closed, boolean terminatingStage, Map<String, Object> stageData)
	{
		this.stageId = stageId;
		this.stageName = stageName;
		this.stageLabel = stageLabel;
		this.startTimestamp = startTimestamp;
		this.timestamp = timestamp;
		this.started = started;
		this.closed = closed;
		this.terminatingStage = terminatingStage;
		this.stageData = stageData != null ? new LinkedHashMap<>(stageData) : new LinkedHashMap<>();
	}

	public String getStageId()
	{
		return stageId;
	}

	public String getStageName()
	{
		return stageName;
	}

	public String getStageLabel()
	{
		return stageLabel;
	}

	public long getStartTimestamp()
	{
		return startTimestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public boolean isTerminatingStage()
	{
		return terminatingStage;
	}

	public void setTerminatingStage(boolean terminatingStage)
	{
		this.terminatingStage = terminatingStage;
	}

	/**
	 * Returns the held map itself, so the caller's changes show here; setOptions copies instead.
	 */
	public Map<String, String> getOptions()
	{
		return options;
	}

	public void setOptions(Map<String, String> options)
	{
		this.options = options != null ? new HashMap<>(options) : new HashMap<>();
	}

	/**
	 * Appends without looking for a port of the same name; only merge joins ports by name.
	 */
	public void addInputPortStatistics(PortStatistics portStatistics)
	{
		inputPortStatistics.add(portStatistics);
	}

	public void addOutputPortStatistics(PortStatistics portStatistics)
	{
		outputPortStatistics.add(portStatistics);
	}

	public List<PortStatistics> getInputPortStatistics()
	{
		return Collections.unmodifiableList(inputPortStatistics);
	}

	public List<PortStatistics> getOutputPortStatistics()
	{
		return Collections.unmodifiableList(outputPortStatistics);
	}

	public void incrementRuntimeInstances()
	{
		runtimeInstances++;
	}

	/**
	 * Sums the success, fail and malformed counts of each input port, e.g. two input ports with
	 * 100 and 50 records give 150.
	 */
	public long getRecordsRead()
	{
		long count = 0;
		for (PortStatistics port : inputPortStatistics)
		{
			count += port.getRecordCount();
		}
		return count;
	}

	public long getRecordsWritten()
	{
		long count = 0;
		for (PortStatistics port : outputPortStatistics)
		{
			count += port.getRecordCount();
		}
		return count;
	}

	public long getReadBlockingTime()
	{
		long time = 0;
		for (PortStatistics port : inputPortStatistics)
		{
			time += port.getReadBlockTime();
		}
		return time;
	}

	public long getWriteBlockingTime()
	{
		long time = 0;
		for (PortStatistics port : outputPortStatistics)
		{
			time += port.getWriteBlockTime();
		}
		return time;
	}

	public long getProcessingTime()
	{
		// A stage that has not started, or has start 0, reports 0 rather than a time measured from
		// 0.
		if (!started || startTimestamp == 0)
		{
			return 0;
		}
		// E.g. start 1000, timestamp 9000, read blocking 3000 and write blocking 2000 give 3000.
		// When blocking exceeds elapsed time, as can happen once merged instances have had their
		// blocking summed, the result is clamped to 0.
		return Math.max(0, timestamp - startTimestamp - getReadBlockingTime() - getWriteBlockingTime());
	}

	/**
	 * Adds the statistics of another instance of the same stage to these.
	 */
	public void merge(StageStatistics other)
	{
		if (other == null)
		{
			return;
		}
		// Same rule as in PortStatistics.merge: the earliest nonzero start wins, and the timestamp
		// takes the later value.
		if (other.startTimestamp > 0 && (startTimestamp == 0 || other.startTimestamp < startTimestamp))
		{
			startTimestamp = other.startTimestamp;
		}
		timestamp = Math.max(timestamp, other.timestamp);
		// Started or terminating if either instance was; closed only if both were.
		started |= other.started;
		closed &= other.closed;
		terminatingStage |= other.terminatingStage;
		mergePorts(inputPortStatistics, other.inputPortStatistics);
		mergePorts(outputPortStatistics, other.outputPortStatistics);
		for (Map.Entry<String, Object> entry : other.stageData.entrySet())
		{
			// On a key clash the value already here is kept.
			stageData.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Ports are matched by name, and the first equal name wins. A port with a null name never
	 * matches and is added as a new entry. An unmatched port is added as the other instance's own
	 * object, not a copy, so later merges into this stage change that object too.
	 */
	private static void mergePorts(List<PortStatistics> ports, List<PortStatistics> otherPorts)
	{
		for (PortStatistics otherPort : otherPorts)
		{
			PortStatistics match = null;
			for (PortStatistics port : ports)
			{
				if (port.getPortName() != null && port.getPortName().equals(otherPort.getPortName()))
				{
					match = port;
					break;
				}
			}
			if (match != null)
			{
				match.merge(otherPort);
			}
			else
			{
				ports.add(otherPort);
			}
		}
	}

	@Override
	public String toString()
	{
		return "StageStatistics[id=" + stageId + ", name=" + stageName + ", label=" + stageLabel + ", instances="
				+ runtimeInstances + ", started=" + started + ", closed=" + closed + ", terminating="
				+ terminatingStage + ", input=" + inputPortStatistics + ", output=" + outputPortStatistics + "]";
	}
}
