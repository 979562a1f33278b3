package com.pb.spectrum.platform.server.common.cluster;

import java.util.ArrayList;
import java.util.List;

/**
 * The network addresses of this server: its runtime, configuration and transaction services and its cluster
 * membership. A single server is all three services at once.
 */
public class ClusterInfo
{
	private boolean clusterEnabled;
	/**
	 * The getter returns this list itself, so changes a caller makes to it change this object.
	 */
	private List<String> clusterSeeds = new ArrayList<>();
	private String clusterAddress = "127.0.0.1";
	private String runtimeAddress = "127.0.0.1";
	private int runtimePort = 8080;
	private String configurationAddress = "127.0.0.1";
	private int configurationPort = 8080;
	private String transactionAddress = "127.0.0.1";
	private int transactionPort = 8080;
	private HttpInfo httpInfo = new HttpInfo();

	public boolean isClusterEnabled()
	{
		return clusterEnabled;
	}

	public List<String> getClusterSeeds()
	{
		return clusterSeeds;
	}

	public String getClusterAddress()
	{
		return clusterAddress;
	}

	public String getRuntimeAddress()
	{
		return runtimeAddress;
	}

	public void setRuntimeAddress(String runtimeAddress)
	{
		this.runtimeAddress = runtimeAddress;
	}

	public int getRuntimePort()
	{
		return runtimePort;
	}

	public String getConfigurationAddress()
	{
		return configurationAddress;
	}

	public void setConfigurationAddress(String configurationAddress)
	{
		this.configurationAddress = configurationAddress;
	}

	public int getConfigurationPort()
	{
		return configurationPort;
	}

	public void setConfigurationPort(int configurationPort)
	{
		this.configurationPort = configurationPort;
	}

	public String getTransactionAddress()
	{
		return transactionAddress;
	}

	public int getTransactionPort()
	{
		return transactionPort;
	}

	public HttpInfo getHttpInfo()
	{
		return httpInfo;
	}

	/**
	 * How this server is reached over HTTP.
	 */
	public static class HttpInfo
	{
		private boolean ssl;
		private int port = 8080;
		private String contextPath = "";

		public boolean isSsl()
		{
			return ssl;
		}

		public int getPort()
		{
			return port;
		}

		/**
		 * @return the base URL of the host, e.g. http://host:8080/context
		 */
		public String getBaseUrl(String host)
		{
			// Adds a leading slash when one is missing and drops one trailing slash, so "ctx/" and
			// "/ctx" both give "/ctx", while "/" and "" give no path.
			String path = contextPath.isEmpty() || contextPath.startsWith("/") ? contextPath : "/" + contextPath;
			if (path.endsWith("/"))
			{
				path = path.substring(0, path.length() - 1);
			}
			return (ssl ? "https" : "http") + "://" + host + ":" + port + path;
		}
	}
}
