/*
 * Marker interface that makes the platform runtime provider a managed runtime component.
 */
package com.pb.spectrum.platform.server.runtime.core.platform;

import com.pb.spectrum.platform.server.runtime.api.platform.PlatformRuntimeProvider;

public interface PlatformRuntimeManager extends PlatformRuntimeProvider
{
    
}
