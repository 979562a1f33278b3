/*
 * Callback receiving the set of monitor types whose settings changed.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

import java.util.Set;

public interface MonitorStatusListener
{

    void monitorsUpdated(Set<MonitorType> updatedMonitors);

}
