package com.pb.spectrum.api.platform;

import java.util.List;

public interface PlatformInfo
{
	String getInstanceIdentifier();

	boolean isClusterEnabled();

	List<String> getClusterSeeds();

	String getClusterAddress();

	String getBaseUrl();

	String getAgentUrl();
}
