package com.pb.spectrum.platform.server.common.remote;

/**
 * A server that stages are registered on.
 */
public interface ServerDefinition
{
	boolean isRemote();
}
