/*
 * Stage registration settings: a class loader, a remote flag and a server that can be replaced.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

public interface StageRegistrationConfiguration
{
	ClassLoader getClassLoader();

	boolean isRemote();

	ServerDefinition getServer();

	void setServer(ServerDefinition server);
}
