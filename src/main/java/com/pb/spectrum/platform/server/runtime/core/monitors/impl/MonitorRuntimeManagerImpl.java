/*
 * Holds the current monitor configuration and answers whether preview monitoring or a given
 * monitor is enabled for a flow. start loads the configuration from the provider, and update
 * replaces it later. Both query methods go through getConfiguration, so they throw if called
 * before either start or update has supplied a configuration.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors.impl;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfiguration;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.runtime.core.monitors.MonitorRuntimeManager;

public class MonitorRuntimeManagerImpl implements MonitorRuntimeManager
{

    private MonitorConfigurationProvider monitorConfigurationProvider;
    /**
     * Read by queries and replaced by update with no synchronization.
     */
    private MonitorConfiguration monitorConfiguration;

    public void setMonitorConfigurationProvider(MonitorConfigurationProvider monitorConfigurationProvider)
    {
        this.monitorConfigurationProvider = monitorConfigurationProvider;
    }

    public void start()
    {
        // Requires the provider to be set first.
        monitorConfiguration = monitorConfigurationProvider.getMonitorConfiguration();
    }

    @Override
    public boolean isPreviewMonitoringEnabled()
    {
        return getConfiguration().isPreviewMonitorEnabled();
    }

    @Override
    public boolean isEnabled(MonitorType monitor, String flowName)
    {
        return getConfiguration().isEnabled(monitor, flowName);
    }

    private MonitorConfiguration getConfiguration()
    {
        if (monitorConfiguration == null)
        {
            // Fails fast instead of returning a default, so callers that run too early surface as
            // errors.
            throw new IllegalStateException("monitorConfiguration cannot be null");
        }
        return monitorConfiguration;
    }

    public void update(MonitorConfiguration monitorConfiguration)
    {
        // Checked only when JVM assertions are on. Otherwise null is stored, and the next query
        // throws from getConfiguration.
        assert (monitorConfiguration != null) : "monitorConfiguration cannot be null";

        this.monitorConfiguration = monitorConfiguration;
    }

}
