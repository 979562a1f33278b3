/*
 * Answers platform and cluster questions by delegating to injected collaborators. The bean
 * registry supplies component version data, grouped under a fixed label. The cluster node manager
 * gives this instance's id. Cluster info gives the cluster flag, seeds and addresses, and its HTTP
 * info turns an address into a URL. All three setters must be called before use.
 */
package com.pb.spectrum.platform.server.runtime.core.platform.impl;

import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.util.List;

public class PlatformRuntimeManagerImpl implements PlatformRuntimeManager, PlatformInfo
{
    private static final String COMPONENT_INFO_LABEL = "Component Information";
    private BeanRegistry beanRegistry;
    private ClusterNodeManager clusterNodeManager;
    private ClusterInfo clusterInfo;

    public void setClusterNodeManager(ClusterNodeManager clusterNodeManager)
    {
        this.clusterNodeManager = clusterNodeManager;
    }

    public void setBeanRegistry(BeanRegistry beanRegistry)
    {
        this.beanRegistry = beanRegistry;
    }

    public void setClusterInfo(ClusterInfo clusterInfo)
    {
        this.clusterInfo = clusterInfo;
    }

    public VersionGroup getVersionGroup()
    {
        // A new group is built on each call, so version data reflects the registry at call time.
        VersionGroup versionGroup = new VersionGroup(COMPONENT_INFO_LABEL, beanRegistry.getVersionInfo());
        return versionGroup;
    }

    public String getInstanceIdentifier()
    {
        return clusterNodeManager.getClusterNode().getId();
    }

    public boolean isClusterEnabled()
    {
        return clusterInfo.isClusterEnabled();
    }

    public List<String> getClusterSeeds()
    {
        return clusterInfo.getClusterSeeds();
    }

    public String getClusterAddress()
    {
        return clusterInfo.getClusterAddress();
    }

    public String getBaseUrl()
    {
        // Base URL for the runtime address.
        return clusterInfo.getHttpInfo().getBaseUrl(clusterInfo.getRuntimeAddress());
    }

    public String getAgentUrl()
    {
        // Same URL builder applied to the cluster address instead of the runtime address.
        return clusterInfo.getHttpInfo().getBaseUrl(clusterInfo.getClusterAddress());
    }
}
