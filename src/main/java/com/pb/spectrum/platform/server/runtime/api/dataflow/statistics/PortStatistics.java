/*
 * Counts and timings for one stage port: its type, its channel, the read and write blocking times,
 * and record counts split into success, fail and malformed. StageStatistics calls merge when it
 * combines ports of the same name, folding the other port's figures into this one.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

import java.io.Serializable;

public class PortStatistics implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum PortType
	{
		Input, Output, Error
	}

	private String portId;
	private String portName;
	private PortType portType;
	private String channelId;
	private long startTimestamp;
	private long timestamp;
	private boolean terminatingStage;
	private long readBlockTime;
	private long writeBlockTime;
	private long successRecordCount;
	private long failRecordCount;
	private long malformedRecordCount;
	private boolean started;
	private boolean stopped;
	/**
	 * Not set by the constructor; stays 0 until setRecordsPerSecond is called.
	 */
	private float recordsPerSecond;

	public PortStatistics(String portId, String portName, PortType portType, String channelId, long startTimestamp,
			long timestamp, boolean terminatingStage, long readBlockTime, long writeBlockTime, long successRecordCount,
			long failRecordCount, long malformedRecordCount, boolean started, boolean stopped)
	{
		this.portId = portId;
		this.portName = portName;
		this.portType = portType;
		this.channelId = channelId;
		this.startTimestamp = startTimestamp;
		this.timestamp = timestamp;
		this.terminatingStage = terminatingStage;
		this.readBlockTime = readBlockTime;
		this.writeBlockTime = writeBlockTime;
		this.successRecordCount = successRecordCount;
		this.failRecordCount = failRecordCount;
		this.malformedRecordCount = malformedRecordCount;
		this.started = started;
		this.stopped = stopped;
	}

	public String getPortName()
	{
		return portName;
	}

	/**
	 * Only the Error type counts; Input and Output ports both return false.
	 */
	public boolean isErrorPort()
	{
		return portType == PortType.Error;
	}

	public long getReadBlockTime()
	{
		return readBlockTime;
	}

	public long getWriteBlockTime()
	{
		return writeBlockTime;
	}

	public long getSuccessRecordCount()
	{
		return successRecordCount;
	}

	public void setSuccessRecordCount(long successRecordCount)
	{
		this.successRecordCount = successRecordCount;
	}

	public long getFailRecordCount()
	{
		return failRecordCount;
	}

	public void setFailRecordCount(long failRecordCount)
	{
		this.failRecordCount = failRecordCount;
	}

	public long getMalformedRecordCount()
	{
		return malformedRecordCount;
	}

	public void setMalformedRecordCount(long malformedRecordCount)
	{
		this.malformedRecordCount = malformedRecordCount;
	}

	public long getRecordCount()
	{
		// E.g. 90 success, 8 fail and 2 malformed records give 100.
		return successRecordCount + failRecordCount + malformedRecordCount;
	}

	public void setRecordsPerSecond(float recordsPerSecond)
	{
		this.recordsPerSecond = recordsPerSecond;
	}

	void merge(PortStatistics other)
	{
		// Takes the earliest nonzero start and treats 0 as unset: this 0 and other 500 gives 500,
		// this 300 and other 500 keeps 300, and another 0 never replaces a start.
		if (other.startTimestamp > 0 && (startTimestamp == 0 || other.startTimestamp < startTimestamp))
		{
			startTimestamp = other.startTimestamp;
		}
		timestamp = Math.max(timestamp, other.timestamp);
		// Blocking times, counts and rates are summed, e.g. 40 and 60 successes become 100.
		readBlockTime += other.readBlockTime;
		writeBlockTime += other.writeBlockTime;
		successRecordCount += other.successRecordCount;
		failRecordCount += other.failRecordCount;
		malformedRecordCount += other.malformedRecordCount;
		recordsPerSecond += other.recordsPerSecond;
		// The merged port is started if either was, and stopped only if both were.
		started |= other.started;
		stopped &= other.stopped;
	}

	@Override
	public String toString()
	{
		return "PortStatistics[" + portName + " (" + portType + "), channel=" + channelId + ", success="
				+ successRecordCount + ", fail=" + failRecordCount + ", malformed=" + malformedRecordCount
				+ ", recordsPerSecond=" + recordsPerSecond + ", terminating=" + terminatingStage + "]";
	}
}
