/*
 * Builds this server's ClusterNode lazily from the node id and the cluster info's runtime address
 * and HTTP port and SSL setting. The node id is the local host name, or "localhost" when that name
 * cannot be resolved.
 */
package com.pb.spectrum.platform.server.common.cluster;

import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This server's node of the cluster. The cluster has this one node.
 */
public class ClusterNodeManager
{
	private ClusterInfo clusterInfo = new ClusterInfo();
	private String nodeId = localHostName();
	private ClusterNode clusterNode;

	public void setClusterInfo(ClusterInfo clusterInfo)
	{
		this.clusterInfo = clusterInfo;
		// Clears the cached node so that the next getClusterNode call rebuilds it from the new
		// info.
		this.clusterNode = null;
	}

	public synchronized ClusterNode getClusterNode()
	{
		if (clusterNode == null)
		{
			ClusterInfo.HttpInfo http = clusterInfo.getHttpInfo();
			clusterNode = new ClusterNode(nodeId, clusterInfo.getRuntimeAddress(), http.getPort(), http.isSsl());
		}
		return clusterNode;
	}

	public int getNodeCount()
	{
		return 1;
	}

	private static String localHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return "localhost";
		}
	}
}
