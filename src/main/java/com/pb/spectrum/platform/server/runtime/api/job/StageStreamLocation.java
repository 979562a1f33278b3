/*
 * Pairs a stage name with a URL string, both set once in the constructor; only the stage name has
 * a getter.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.io.Serializable;

public class StageStreamLocation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String stageName;
	private final String url;

	public StageStreamLocation(String stageName, String url)
	{
		this.stageName = stageName;
		this.url = url;
	}

	public String getStageName()
	{
		return stageName;
	}
}
