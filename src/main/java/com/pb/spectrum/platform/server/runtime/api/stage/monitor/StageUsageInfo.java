/*
 * Serializable usage figures for one stage. The constructor sets the name, label, record counts,
 * elapsed time and processing time. The read and write blocking figures and the options are filled
 * in afterwards through setters.
 */
package com.pb.spectrum.platform.server.runtime.api.stage.monitor;

import java.io.Serializable;
import java.util.Map;

public class StageUsageInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String stageName;
	private String stageLabel;
	private long recordsRead;
	private long recordsWritten;
	private long elapsedTime;
	private long processingTime;
	private long readBlockingTime;
	/**
	 * Held as a whole number, so any fraction is dropped before it is set. It stays 0 until
	 * setReadBlockingPercent is called.
	 */
	private long readBlockingPercent;
	private long writeBlockingTime;
	private long writeBlockingPercent;
	/**
	 * Null until setOptions is called. The map given there is stored without copying.
	 */
	private Map<String, String> options;

	/**
	 * Creates the figures without any blocking data, so all four blocking fields read as 0 until
	 * their setters run.
	 */
	public StageUsageInfo(String stageName, String stageLabel, long recordsRead, long recordsWritten,
			long elapsedTime, long processingTime)
	{
		this.stageName = stageName;
		this.stageLabel = stageLabel;
		this.recordsRead = recordsRead;
		this.recordsWritten = recordsWritten;
		this.elapsedTime = elapsedTime;
		this.processingTime = processingTime;
	}

	public String getStageName()
	{
		return stageName;
	}

	public String getStageLabel()
	{
		return stageLabel;
	}

	public long getRecordsRead()
	{
		return recordsRead;
	}

	public long getRecordsWritten()
	{
		return recordsWritten;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}

	public long getProcessingTime()
	{
		return processingTime;
	}

	public long getReadBlockingTime()
	{
		return readBlockingTime;
	}

	/**
	 * Set apart from the constructor. A reader cannot tell a measured 0 from one that was never
	 * set.
	 */
	public void setReadBlockingTime(long readBlockingTime)
	{
		this.readBlockingTime = readBlockingTime;
	}

	public long getReadBlockingPercent()
	{
		return readBlockingPercent;
	}

	public void setReadBlockingPercent(long readBlockingPercent)
	{
		this.readBlockingPercent = readBlockingPercent;
	}

	public long getWriteBlockingTime()
	{
		return writeBlockingTime;
	}

	public void setWriteBlockingTime(long writeBlockingTime)
	{
		this.writeBlockingTime = writeBlockingTime;
	}

	public long getWriteBlockingPercent()
	{
		return writeBlockingPercent;
	}

	public void setWriteBlockingPercent(long writeBlockingPercent)
	{
		this.writeBlockingPercent = writeBlockingPercent;
	}

	public Map<String, String> getOptions()
	{
		return options;
	}

	public void setOptions(Map<String, String> options)
	{
		this.options = options;
	}
}
