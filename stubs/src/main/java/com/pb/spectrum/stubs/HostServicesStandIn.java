package com.pb.spectrum.stubs;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.api.remoting.download.RemoteFileDownloader;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;

/**
 * Stand-in for the host services that the full product's other servers provide (ACL store, audit search, settings
 * store, remoting, index server) and for the configuration server's record of registered stages: the modules
 * receive it as their Platform.* collaborators; it offers nothing and records nothing. Files named by a URL are
 * downloaded directly, as there is no other node to fetch them from.
 */
public class HostServicesStandIn implements ProductAclManager, AuditQuerySearch, SettingManager,
		RemoteManagerProxyFactory, IndexClientConfig, RestClientFactory, StageConfigurationProvider, RemoteFileDownloader
{
	@Override
	public void registerStage(StageMetadata metadata, boolean update)
	{
	}

	@Override
	public void unregisterResourceStage(StageMetadata metadata, boolean deleted)
	{
	}

	@Override
	public File downloadFile(String url, String directory, String fileName) throws IOException
	{
		File file = new File(directory, fileName);
		FileUtils.copyURLToFile(new URL(url), file);
		return file;
	}
}
