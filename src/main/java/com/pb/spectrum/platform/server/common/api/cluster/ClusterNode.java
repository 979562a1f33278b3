/*
 * An immutable, serializable description of one cluster node: its id, host, HTTP port and whether
 * it uses SSL.
 */
package com.pb.spectrum.platform.server.common.api.cluster;

import java.io.Serializable;
import java.util.Objects;

public class ClusterNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String host;
	private final int httpPort;
	private final boolean ssl;

	public ClusterNode(String id, String host, int httpPort, boolean ssl)
	{
		this.id = id;
		this.host = host;
		this.httpPort = httpPort;
		this.ssl = ssl;
	}

	public String getId()
	{
		return id;
	}

	public String getHost()
	{
		return host;
	}

	public int getHttpPort()
	{
		return httpPort;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof ClusterNode))
		{
			return false;
		}
		// Only the id is compared, and hashCode matches this, so two nodes with the same id but a
		// different host or port count as one node in sets and maps.
		return Objects.equals(id, ((ClusterNode) o).id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(id);
	}

	@Override
	public String toString()
	{
		// Prints id@host:port; the SSL flag is not shown.
		return id + "@" + host + ":" + httpPort;
	}
}
