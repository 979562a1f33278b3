/*
 * Holds the socket gateway's pool size and backlog from the settings; both are 0 until their
 * setters run. Each call to getSocketGatewayConfiguration builds a new SocketGatewayConfiguration
 * from the current values.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl.socket;

import com.pb.spectrum.platform.server.config.api.gateway.socket.SocketGatewayConfiguration;
import com.pb.spectrum.platform.server.config.api.gateway.socket.SocketGatewayConfigurationProvider;

/**
 * The socket gateway's thread limit (0: unbounded) and connection backlog, as given in the settings.
 */
public class SettingsSocketGatewayConfiguration implements SocketGatewayConfigurationProvider
{
	private int maximumPoolSize;
	private int backlog;

	public void setMaximumPoolSize(int maximumPoolSize)
	{
		this.maximumPoolSize = maximumPoolSize;
	}

	public void setBacklog(int backlog)
	{
		this.backlog = backlog;
	}

	@Override
	public SocketGatewayConfiguration getSocketGatewayConfiguration()
	{
		return new SocketGatewayConfiguration(maximumPoolSize, backlog);
	}
}
