package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.config.api.job.JobConfigurationProvider;

/**
 * The server-wide job settings (setting job.maximum.malformed.records): how many malformed records a job may
 * write before it fails; 0 or less means no limit.
 */
public class FileJobConfigurationProvider implements JobConfigurationProvider
{
	private long maximumMalformedRecords;

	public void setMaximumMalformedRecords(long maximumMalformedRecords)
	{
		this.maximumMalformedRecords = maximumMalformedRecords;
	}

	@Override
	public long getMaximumMalformedRecords()
	{
		return maximumMalformedRecords;
	}
}
