/*
 * Marker interface with no methods for implementations to provide.
 */
package com.pb.spectrum.platform.server.runtime.api.datamanager;

public interface ProductDataRuntimeProvider
{
}
