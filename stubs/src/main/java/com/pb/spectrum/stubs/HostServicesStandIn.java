package com.pb.spectrum.stubs;

import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;

/**
 * Stand-in for the host services that the full product's other servers provide (ACL store, audit search, settings
 * store, remoting, index server) and for the configuration server's record of registered stages: the modules
 * receive it as their Platform.* collaborators; it offers nothing and records nothing.
 */
public class HostServicesStandIn implements ProductAclManager, AuditQuerySearch, SettingManager,
		RemoteManagerProxyFactory, IndexClientConfig, RestClientFactory, StageConfigurationProvider
{
	@Override
	public void registerStage(StageMetadata metadata, boolean update)
	{
	}

	@Override
	public void unregisterResourceStage(StageMetadata metadata, boolean deleted)
	{
	}
}
