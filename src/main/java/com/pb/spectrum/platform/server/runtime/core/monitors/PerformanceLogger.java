/*
 * Writes each stage usage event as one JSON line to a logger named "performance". It writes only
 * when the StageUsage monitor is enabled for the event's dataflow, as reported by the injected
 * MonitorRuntimeManager. Serialization errors are logged instead of being thrown to the caller.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.runtime.api.stage.monitor.StageUsageEvent;

import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceLogger
{
    /**
     * Logger looked up by name, not by class, so logging configuration can route performance
     * output separately.
     */
    private static final Logger usageLog = LoggerFactory.getLogger("performance");
    private static final Logger log = LoggerFactory.getLogger(PerformanceLogger.class);

    private ObjectMapper objectMapper = new ObjectMapper();

    private MonitorRuntimeManager monitorRuntimeManager;

    public void setMonitorRuntimeManager(MonitorRuntimeManager mgr)
    {
        this.monitorRuntimeManager = mgr;
    }

    private boolean isEnabled(String name)
    {
        // Requires the monitor manager to be injected first; flows are matched by dataflow id.
        return monitorRuntimeManager.isEnabled(MonitorType.StageUsage, name);
    }

    public void logEvent(StageUsageEvent event)
    {
        if (isEnabled(event.getDataflowId()))
        {
            try
            {
                // Serializes into a string so the whole event goes out as one log message.
                StringWriter writer = new StringWriter();
                objectMapper.writeValue(writer, event);
                usageLog.info(writer.toString());
            }
            catch (Exception e)
            {
                // Failures stay inside this method, so a bad event never breaks the caller's
                // dataflow handling.
                log.error("Error logging usage event", e);
            }
        }
    }

}
