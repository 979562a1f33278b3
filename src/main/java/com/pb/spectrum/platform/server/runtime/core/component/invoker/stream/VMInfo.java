package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.Serializable;
import java.util.Map;

/**
 * Settings for a remote component's virtual machine.
 */
public class VMInfo implements Serializable {
    
    private boolean override;
    private int minimumMemory;
    private int maximumMemory;
    private String vmargs;
    private Map<String, String> environmentVariables;
    private Map<String, String> javaProperties;
    private int replyTimeout = -1;

    
    public VMInfo() {
    }

    /**
     * 
     * @param override override
     * @param minimumMemory minimumMemory
     * @param maximumMemory maximumMemory
     * @param vmargs vmargs
     * @param environmentVariables environmentVariables
     * @param javaProperties javaProperties
     * @param replyTimeout timeout
     */
    public VMInfo(boolean override, int minimumMemory, int maximumMemory, String vmargs,
            Map<String, String> environmentVariables, Map<String, String> javaProperties, int replyTimeout) {
        this.override = override;
        this.minimumMemory = minimumMemory;
        this.maximumMemory = maximumMemory;
        this.vmargs = vmargs;
        this.environmentVariables = environmentVariables;
        this.javaProperties = javaProperties;
        this.replyTimeout = replyTimeout;
    }

    /**
     * @return the override
     */
    public boolean isOverride() {
        return override;
    }

    /**
     * @param override the override to set
     */
    public void setOverride(boolean override) {
        this.override = override;
    }

    /**
     * @return the minimumMemory
     */
    public int getMinimumMemory() {
        return minimumMemory;
    }

    /**
     * @param minimumMemory the minimumMemory to set
     */
    public void setMinimumMemory(int minimumMemory) {
        this.minimumMemory = minimumMemory;
    }

    /**
     * @return the maximumMemory
     */
    public int getMaximumMemory() {
        return maximumMemory;
    }

    /**
     * @param maximumMemory the maximumMemory to set
     */
    public void setMaximumMemory(int maximumMemory) {
        this.maximumMemory = maximumMemory;
    }

    /**
     * @return the vmargs
     */
    public String getVmargs() {
        return vmargs;
    }

    /**
     * @param vmargs the vmargs to set
     */
    public void setVmargs(String vmargs) {
        this.vmargs = vmargs;
    }

    /**
     * @return the environmentVariables
     */
    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    /**
     * @param environmentVariables the environmentVariables to set
     */
    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    /**
     * @return the javaProperties
     */
    public Map<String, String> getJavaProperties() {
        return javaProperties;
    }

    /**
     * @param javaProperties the javaProperties to set
     */
    public void setJavaProperties(Map<String, String> javaProperties) {
        this.javaProperties = javaProperties;
    }

    /**
     * @return the replyTimeout
     */
    public int getReplyTimeout() {
        return replyTimeout;
    }

    /**
     * @param timeOut the replyTimeout to set
     */
    public void setReplyTimeout(int timeOut) {
        this.replyTimeout = timeOut;
    }

    @Override
    public String toString() {
        return "VMInfo{" + "override=" + override + 
                ", minimumMemory=" + minimumMemory + 
                ", maximumMemory=" + maximumMemory + 
                ", vmargs='" + vmargs + '\'' +
                ", environmentVariables=" + environmentVariables + 
                ", javaProperties=" + javaProperties + 
                ", timeout=" + replyTimeout + 
                '}';
    }
    
    
}
