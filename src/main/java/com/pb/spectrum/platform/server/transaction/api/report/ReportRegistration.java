/*
 * Carries a generated report's owner, name, output format, raw bytes, source stage and job number.
 * toString prints the byte count rather than the bytes.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

import java.io.Serializable;

/**
 * A generated report as registered in the history of the job that produced it.
 */
public class ReportRegistration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String owner;
	private String name;
	private String outputFormat;
	private byte[] reportBytes;
	private String sourceStage;
	/**
	 * Held as text, unlike the int job number kept in JobStatus.
	 */
	private String jobNumber;

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getOutputFormat()
	{
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat)
	{
		this.outputFormat = outputFormat;
	}

	public byte[] getReportBytes()
	{
		return reportBytes;
	}

	public void setReportBytes(byte[] reportBytes)
	{
		// The array is stored as given, not copied.
		this.reportBytes = reportBytes;
	}

	public String getSourceStage()
	{
		return sourceStage;
	}

	public void setSourceStage(String sourceStage)
	{
		this.sourceStage = sourceStage;
	}

	public String getJobNumber()
	{
		return jobNumber;
	}

	public void setJobNumber(String jobNumber)
	{
		this.jobNumber = jobNumber;
	}

	@Override
	public String toString()
	{
		// Shows size as the array length, or 0 when no bytes are set; for example, a 2048-byte
		// report prints size=2048.
		return "ReportRegistration [owner=" + owner + ", name=" + name + ", outputFormat=" + outputFormat + ", size="
				+ (reportBytes != null ? reportBytes.length : 0) + ", sourceStage=" + sourceStage + ", jobNumber="
				+ jobNumber + "]";
	}
}
