/*
 * A runtime publisher type for monitors that declares no methods.
 */
package com.pb.spectrum.platform.server.runtime.api.monitors;

public interface MonitorRuntimePublisher
{
}
