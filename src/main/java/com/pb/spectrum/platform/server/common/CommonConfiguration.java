package com.pb.spectrum.platform.server.common;

import java.io.File;

/**
 * Server-wide settings: the logs and temporary folders and the product version.
 */
public class CommonConfiguration
{
	private String logsDir = "logs";
	private String tmpDir = System.getProperty("java.io.tmpdir");
	private String version = "1.0";
	private String displayVersion;

	public void setLogsDir(String logsDir)
	{
		this.logsDir = logsDir;
	}

	/**
	 * @return the logs folder, ending with a file separator (callers append file names to it)
	 */
	public String getLogsDir()
	{
		File dir = new File(logsDir);
		if (!dir.exists() && !dir.mkdirs())
		{
			throw new IllegalStateException("Unable to create the logs folder " + dir.getAbsolutePath());
		}
		String path = dir.getAbsolutePath();
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public void setTmpDir(String tmpDir)
	{
		this.tmpDir = tmpDir;
	}

	public String getTmpDir()
	{
		File dir = new File(tmpDir);
		if (!dir.exists() && !dir.mkdirs())
		{
			throw new IllegalStateException("Unable to create the temporary folder " + dir.getAbsolutePath());
		}
		return dir.getAbsolutePath();
	}

	public String getVersion()
	{
		return version;
	}

	public String getDisplayVersion()
	{
		return displayVersion != null ? displayVersion : version;
	}
}
