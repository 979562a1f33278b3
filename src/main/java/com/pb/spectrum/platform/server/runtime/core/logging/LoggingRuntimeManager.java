/*
 * Marker interface that makes the logging runtime publisher a managed runtime component.
 */
package com.pb.spectrum.platform.server.runtime.core.logging;

import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimePublisher;

public interface LoggingRuntimeManager extends LoggingRuntimePublisher
{

}
