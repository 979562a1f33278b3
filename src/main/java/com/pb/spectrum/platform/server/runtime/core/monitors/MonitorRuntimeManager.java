package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.runtime.api.monitors.MonitorRuntimePublisher;

public interface MonitorRuntimeManager extends MonitorRuntimePublisher
{

    /**
     * Returns whether or not the preview monitor is enabled
     */
    boolean isPreviewMonitoringEnabled();

    boolean isEnabled(MonitorType stageUsage, String dataflow);

}
