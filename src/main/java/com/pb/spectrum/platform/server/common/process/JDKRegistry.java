package com.pb.spectrum.platform.server.common.process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The JDKs child JVMs can run on: the configured ones, then the one this server runs on.
 */
public class JDKRegistry
{
	private static final String JAVA_HOME = "java.home";
	private static final String JAVA_VERSION = "java.version";

	private List<JDKInfo> jdks = new ArrayList<>();

	/**
	 * Finds a JDK by its properties: with none, the server's own JDK; with "java.home", the JDK in that folder;
	 * otherwise the first JDK whose properties hold all the requested ones ("java.version" may be a prefix).
	 *
	 * @return the JDK, or null when none matches
	 */
	public JDKInfo find(Properties requested)
	{
		if (requested == null || requested.isEmpty())
		{
			return currentJdk();
		}
		String home = requested.getProperty(JAVA_HOME);
		if (home != null && requested.size() == 1)
		{
			JDKInfo info = new JDKInfo();
			info.setJavaHome(new File(home));
			info.setProperties(requested);
			return info.getJavaExecutable().isFile() ? info : null;
		}
		List<JDKInfo> candidates = new ArrayList<>(jdks);
		candidates.add(currentJdk());
		for (JDKInfo candidate : candidates)
		{
			if (matches(candidate, requested))
			{
				return candidate;
			}
		}
		return null;
	}

	private static boolean matches(JDKInfo jdk, Properties requested)
	{
		Properties available = new Properties();
		available.putAll(jdk.getProperties());
		if (jdk.getJavaHome() != null && !available.containsKey(JAVA_HOME))
		{
			available.setProperty(JAVA_HOME, jdk.getJavaHome().getAbsolutePath());
		}
		for (String key : requested.stringPropertyNames())
		{
			String wanted = requested.getProperty(key).trim();
			String actual = available.getProperty(key);
			if (actual == null)
			{
				return false;
			}
			boolean ok = JAVA_VERSION.equals(key) ? actual.startsWith(wanted)
					: JAVA_HOME.equals(key) ? new File(actual).getAbsoluteFile().equals(new File(wanted).getAbsoluteFile())
							: actual.equals(wanted);
			if (!ok)
			{
				return false;
			}
		}
		return true;
	}

	private static JDKInfo currentJdk()
	{
		JDKInfo info = new JDKInfo();
		info.setJavaHome(new File(System.getProperty(JAVA_HOME)));
		Properties props = new Properties();
		for (String key : new String[] { JAVA_HOME, JAVA_VERSION, "java.vendor", "java.specification.version" })
		{
			String value = System.getProperty(key);
			if (value != null)
			{
				props.setProperty(key, value);
			}
		}
		info.setProperties(props);
		return info;
	}
}
