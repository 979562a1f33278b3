/*
 * Marker interface with no methods for implementations to provide.
 */
package com.pb.spectrum.platform.server.runtime.api.connection;

public interface ResourceConnectionRuntimeProvider
{
}
