package com.pb.spectrum.platform.server.runtime.executors.api.job;

import java.io.Serializable;

/**
 * The URL that overrides the location of a stage's file (or of its schema) for one job run.
 */
public class StreamLocation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String url;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public String toString()
	{
		return "StreamLocation [url=" + url + "]";
	}
}
