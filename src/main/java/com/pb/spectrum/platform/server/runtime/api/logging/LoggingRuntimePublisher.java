/*
 * A runtime publisher type for logging that declares no methods.
 */
package com.pb.spectrum.platform.server.runtime.api.logging;

public interface LoggingRuntimePublisher
{
}
