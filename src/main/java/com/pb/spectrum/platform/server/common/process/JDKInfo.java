package com.pb.spectrum.platform.server.common.process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A JDK a child JVM can run on: its home folder, the VM arguments it always gets and the properties it is
 * chosen by (java.version, java.vendor, ...).
 */
public class JDKInfo
{
	private File javaHome;
	private List<String> vmArgs = new ArrayList<>();
	private Properties properties = new Properties();

	public void setJavaHome(File javaHome)
	{
		this.javaHome = javaHome;
	}

	public File getJavaHome()
	{
		return javaHome;
	}

	public File getJavaExecutable()
	{
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		return new File(new File(javaHome, "bin"), windows ? "java.exe" : "java");
	}

	public List<String> getVmArgs()
	{
		return vmArgs;
	}

	public void setProperties(Properties properties)
	{
		this.properties = properties != null ? properties : new Properties();
	}

	public Properties getProperties()
	{
		return properties;
	}
}
