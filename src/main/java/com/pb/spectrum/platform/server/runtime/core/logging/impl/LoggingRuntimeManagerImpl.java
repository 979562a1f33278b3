/*
 * Applies logging levels to a LogManager and exposes them over JMX. At startup, start pulls every
 * configuration from the provider and applies each one. changeLoggingConfiguration applies a
 * single one later on. Both paths funnel into applyLoggingConfig and then setLogLevel. The started
 * flag is what Spring lifecycle queries see.
 */
package com.pb.spectrum.platform.server.runtime.core.logging.impl;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.logging.LogManager;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.logging.LoggingRuntimeManager;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Registers the bean as a JMX MBean under this object name, so setLogLevel and getLogLevel can be
 * called from a JMX console.
 */
@ManagedResource(objectName="com.pb.spectrum.platform.runtime:manager=LoggingRuntimeManager", description="Logging Runtime Manager")
public class LoggingRuntimeManagerImpl implements LoggingRuntimeManager, SmartLifecycle
{
    private static final Log log = LogFactory.getLog(LoggingRuntimeManager.class);
    private static final String SYSTEM_DEFAULT = "DEFAULT";

    private LoggingConfigurationProvider loggingConfigurationProvider;
    private boolean started;
    /**
     * Shared by the JMX operations and the configuration paths, so a level set from either place
     * overwrites the other.
     */
    private LogManager logManager = new LogManager();

    public void setLoggingConfigurationProvider(LoggingConfigurationProvider configProvider)
    {
        this.loggingConfigurationProvider = configProvider;
    }

    @SystemMethod
    public void start()
    {
        // A null collection from the provider is tolerated and applies no levels, but the running
        // flag is still set.
        Collection<LoggingConfiguration> configurations = loggingConfigurationProvider.listLoggingConfigurations();
        if (configurations != null)
        {
            for (LoggingConfiguration config : configurations)
            {
                applyLoggingConfig(config);
            }
        }        
        // Set only after every configuration has been applied, so isRunning stays false if
        // applying one throws.
        this.started = true;
    }

    public void stop()
    {
        this.started = false;
    }

    public boolean isRunning()
    {
        return this.started;
    }

    public int getPhase()
    {
        // Spring starts the highest phase last and stops it first, so levels are applied after
        // lower-phase beans have started.
        return Integer.MAX_VALUE;
    }

    public boolean isAutoStartup()
    {
        return true;
    }

    public void stop(Runnable callback)
    {
        // The callback must run so that Spring's asynchronous shutdown of this phase can finish.
        stop();
        callback.run();
    }
    
    public void changeLoggingConfiguration(LoggingConfiguration config)
    {
        // A null configuration is ignored rather than clearing any level.
        if (config != null)
        {
            applyLoggingConfig(config);
        }
    }

    @ManagedOperation(description="Set logging priority for a name")
    @ManagedOperationParameters(
            {
               @ManagedOperationParameter(name="name", description="Category name"),
               @ManagedOperationParameter(name="priority", description="Logging priority")
            })
    public void setLogLevel(String name, String priority)
    {
        logManager.setLogLevel(name, priority);
    }

    /**
     * Reading a level requires READ permission on 'log' for 'Platform.Logging', checked by Spring
     * Security before the call.
     */
    @ManagedOperation(description="Get logging priority for a name")
    @ManagedOperationParameter(name="name", description="Category name")
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'READ')")
    public String getLogLevel(String name)
    {
        return logManager.getLogLevel(name);
    }

    private void applyLoggingConfig(LoggingConfiguration config)
    {
        if (config != null)
        {
            // Routed through the public setLogLevel, so configuration changes and JMX calls take
            // the same path.
            setLogLevel(config.getLogName(), config.getLevel());
        }
    }

}
