/*
 * A runtime provider type for the local system that declares no methods.
 */
package com.pb.spectrum.platform.server.runtime.api.system;

public interface LocalSystemRuntimeProvider
{
}
