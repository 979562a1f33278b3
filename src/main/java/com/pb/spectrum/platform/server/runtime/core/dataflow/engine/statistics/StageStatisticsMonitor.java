/*
 * Collects runtime statistics for one dataflow stage by grouping the monitors of its input and
 * output ports and turning them into StageStatistics snapshots. The add methods register each port
 * monitor and also link it back to this stage. The first start call from any port stamps the start
 * time and initializes every port registered so far. Cumulative snapshots measure from that first
 * start. Current snapshots measure from the previous current snapshot, whose start moves forward
 * on each call. clear zeroes the timestamps so that a later start begins a new run.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.ListOrderedMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StageStatisticsMonitor implements StageMonitor {
	private static final Logger logger = LoggerFactory.getLogger(StageStatisticsMonitor.class);

	private String stageId;
	private String stageName;
	private String stageLabel;

	private Map<String, String> options;
	
	/**
	 * Keyed by port name and kept in insertion order, so snapshots list the ports in the order
	 * they were added.
	 */
	private ListOrderedMap<String, PortStatisticsMonitor> inputPortStatisticsMonitors = new ListOrderedMap<>();
	private ListOrderedMap<String, PortStatisticsMonitor> outputPortStatisticsMonitors = new ListOrderedMap<>();
	
	private AtomicInteger runtimeInstances = new AtomicInteger(1);
	
	/**
	 * A synchronized map kept in insertion order; it is passed to the constructor of every
	 * snapshot built here.
	 */
	private Map<String,Object> stageData = Collections.synchronizedMap(new LinkedHashMap<>());
	
	/**
	 * Zero means not yet started; start uses this value as its once-only guard, and clear sets it
	 * back to zero.
	 */
	private long cumulativeStartTimestamp;
	/**
	 * Start of the interval reported by getCurrentStatistics; after each such snapshot it moves to
	 * the current nanoTime.
	 */
	private long currentStartTimestamp;
	
	private boolean started = false;
	private boolean closed = false;
	
	private boolean terminatingStage;

	public StageStatisticsMonitor(String id, String name, String label) {
		stageId = id;
		stageName = name;
		stageLabel = label;
	}
	
	public void incrementRuntimeInstances() {
		runtimeInstances.incrementAndGet();
	}

	public String getStageId() {
		return stageId;
	}

	@Override
	public String getStageName() {
		return stageName;
	}

	public String getStageLabel() {
		return stageLabel;
	}

	public List<PortStatisticsMonitor> getInputPortStatisticsMonitors() {
		return inputPortStatisticsMonitors.orderedValues();
	}
	
	public List<PortStatisticsMonitor> getOutputPortStatisticsMonitors() {
		return outputPortStatisticsMonitors.orderedValues();
	}

	/**
	 * putIfAbsent keeps the first monitor registered for a port name, but the passed monitor is
	 * linked back to this stage even when it is not stored.
	 */
	public void addInputPortStatisticsMonitor(PortStatisticsMonitor portStatisticsMonitor) {
		inputPortStatisticsMonitors.putIfAbsent(portStatisticsMonitor.getPortName(), portStatisticsMonitor);
		portStatisticsMonitor.addAggregateStageMonitor(this);
	}

	public void addOutputPortStatisticsMonitor(PortStatisticsMonitor portStatisticsMonitor) {
		outputPortStatisticsMonitors.putIfAbsent(portStatisticsMonitor.getPortName(), portStatisticsMonitor);
		portStatisticsMonitor.addAggregateStageMonitor(this);
	}

	/**
	 * Only the first call after construction or clear has any effect. It sets both timestamps to
	 * one nanoTime, initializes every registered port monitor and marks the stage started. Later
	 * calls from other ports are ignored, so monitors added after that first call are not
	 * initialized here.
	 */
	@Override
	public void start(PortStatisticsMonitor portStatisticsMonitor) {
		if (cumulativeStartTimestamp == 0) {
			logger.debug("Starting from port: {} -> {}", portStatisticsMonitor.getPortName(), getStageName());
			cumulativeStartTimestamp = System.nanoTime();
			currentStartTimestamp = cumulativeStartTimestamp;
			inputPortStatisticsMonitors.values().forEach(PortStatisticsMonitor::initialize);
			outputPortStatisticsMonitors.values().forEach(PortStatisticsMonitor::initialize);
			started = true;
		}
	}
	
	public void finish() {
		closed = true;
	}
	
	public void addPerformanceValue(String name, Object value) {
		stageData.put(name, value);
	}

	/**
	 * Sums the cumulative counts of all input ports; the result is zero when no input port is
	 * registered.
	 */
	public long getRecordsRead() {
		long count = 0;
		for (PortStatisticsMonitor portStats : inputPortStatisticsMonitors.values()) {
			count += portStats.getCumulativeCount();
		}
		return count;
	}

	public long getRecordsWritten() {
		long count = 0;
		for (PortStatisticsMonitor portStats : outputPortStatisticsMonitors.values()) {
			count += portStats.getCumulativeCount();
		}
		return count;
	}

	/**
	 * Zeroing cumulativeStartTimestamp lets start run again; the started and closed flags keep
	 * their values.
	 */
	public void clear() {
		cumulativeStartTimestamp = 0;
		currentStartTimestamp = 0;
		for(PortStatisticsMonitor portStats : inputPortStatisticsMonitors.orderedValues()) {
			portStats.clear();
		}
		for(PortStatisticsMonitor portStats : outputPortStatisticsMonitors.orderedValues()) {
			portStats.clear();
		}
	}

	/**
	 * Stores a copy, so later changes to the caller's map do not reach this monitor; null becomes
	 * an empty map.
	 */
	public void setOptions(Map<String, String> options) {
		this.options = (options != null) ? new HashMap<>(options) : new HashMap<>();
	}

	public Map<String, String> getOptions() {
		return (options != null) ? options : Collections.emptyMap();
	}

	@Override
	public boolean isTerminatingStage() {
		return terminatingStage;
	}

	public void setTerminatingStage(boolean value) {
		this.terminatingStage = value;
	}
	
	/**
	 * Snapshot from the first start to the given timestamp, with each port's cumulative statistics
	 * in registration order; no state changes.
	 */
	StageStatistics getCumulativeStatistics(long timestamp) {
		StageStatistics stageStatistics = new StageStatistics(stageId, stageName, stageLabel, cumulativeStartTimestamp, timestamp, started, closed, terminatingStage, stageData);
		stageStatistics.setOptions(options);
		stageStatistics.setTerminatingStage(terminatingStage);
		
		for (PortStatisticsMonitor portStats : inputPortStatisticsMonitors.orderedValues()) {
			stageStatistics.addInputPortStatistics(portStats.getCumulativeStatistics(timestamp));
		}

		for (PortStatisticsMonitor portStats : outputPortStatisticsMonitors.orderedValues()) {
			stageStatistics.addOutputPortStatistics(portStats.getCumulativeStatistics(timestamp));
		}
		
		return stageStatistics;
	}

	/**
	 * Works like the cumulative snapshot but starts at currentStartTimestamp. The start is moved
	 * only after the port snapshots are taken, so consecutive calls report back-to-back intervals.
	 * Example: started at nanoTime 100 and called with 150, the snapshot covers 100 to 150, and
	 * the next one starts at the nanoTime read just after, say 151.
	 */
	StageStatistics getCurrentStatistics(long timestamp) {
		StageStatistics stageStatistics = new StageStatistics(stageId, stageName, stageLabel, currentStartTimestamp, timestamp, started, closed, terminatingStage, stageData);
		stageStatistics.setOptions(options);
		stageStatistics.setTerminatingStage(terminatingStage);
		
		for (PortStatisticsMonitor portStats : inputPortStatisticsMonitors.orderedValues()) {
			stageStatistics.addInputPortStatistics(portStats.getCurrentStatistics(timestamp));
		}

		for (PortStatisticsMonitor portStats : outputPortStatisticsMonitors.orderedValues()) {
			stageStatistics.addOutputPortStatistics(portStats.getCurrentStatistics(timestamp));
		}
		
		currentStartTimestamp = System.nanoTime();
		
		return stageStatistics;
	}

	@Override
	public String toString() {
		return "StageStatisticsMonitor [stageId=" + stageId + ", stageName=" + stageName + ", stageLabel=" + stageLabel
				+ ", terminatingStage=" + terminatingStage + ", cumulativeStartTimestamp=" + cumulativeStartTimestamp
				+ ", inputPortStatisticsMonitors=" + inputPortStatisticsMonitors + ", outputPortStatisticsMonitors="
				+ outputPortStatisticsMonitors + ", options=" + options + "]";
	}
	
	
}
