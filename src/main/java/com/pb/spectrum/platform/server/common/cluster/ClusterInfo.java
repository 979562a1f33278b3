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

	public void setClusterEnabled(boolean clusterEnabled)
	{
		this.clusterEnabled = clusterEnabled;
	}

	public List<String> getClusterSeeds()
	{
		return clusterSeeds;
	}

	public void setClusterSeeds(List<String> clusterSeeds)
	{
		this.clusterSeeds = clusterSeeds != null ? clusterSeeds : new ArrayList<>();
	}

	public String getClusterAddress()
	{
		return clusterAddress;
	}

	public void setClusterAddress(String clusterAddress)
	{
		this.clusterAddress = clusterAddress;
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

	public void setRuntimePort(int runtimePort)
	{
		this.runtimePort = runtimePort;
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

	public void setTransactionAddress(String transactionAddress)
	{
		this.transactionAddress = transactionAddress;
	}

	public int getTransactionPort()
	{
		return transactionPort;
	}

	public void setTransactionPort(int transactionPort)
	{
		this.transactionPort = transactionPort;
	}

	public HttpInfo getHttpInfo()
	{
		return httpInfo;
	}

	public void setHttpInfo(HttpInfo httpInfo)
	{
		this.httpInfo = httpInfo;
	}

	/**
	 * How this server is reached over HTTP.
	 */
	public static class HttpInfo
	{
		private boolean ssl;
		private int port = 8080;
		private String contextPath = "";

		public void setSsl(boolean ssl)
		{
			this.ssl = ssl;
		}

		public boolean isSsl()
		{
			return ssl;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public int getPort()
		{
			return port;
		}

		public void setContextPath(String contextPath)
		{
			this.contextPath = contextPath != null ? contextPath : "";
		}

		/**
		 * @return the base URL of the host, e.g. http://host:8080/context
		 */
		public String getBaseUrl(String host)
		{
			String path = contextPath.isEmpty() || contextPath.startsWith("/") ? contextPath : "/" + contextPath;
			if (path.endsWith("/"))
			{
				path = path.substring(0, path.length() - 1);
			}
			return (ssl ? "https" : "http") + "://" + host + ":" + port + path;
		}
	}
}
