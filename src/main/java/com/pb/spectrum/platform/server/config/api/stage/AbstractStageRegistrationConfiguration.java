/*
 * Keeps the server a stage registration belongs to, for subclasses to share.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

public abstract class AbstractStageRegistrationConfiguration implements StageRegistrationConfiguration
{
	private ServerDefinition server;

	@Override
	public boolean isRemote()
	{
		// No server means local; otherwise the server decides.
		return server != null && server.isRemote();
	}

	@Override
	public ServerDefinition getServer()
	{
		return server;
	}

	@Override
	public void setServer(ServerDefinition server)
	{
		this.server = server;
	}
}
