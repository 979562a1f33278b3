/*
 * Holds one monitored location: the folder to scan, the wildcard for file names, and the count
 * passed to the trigger handler as its minimum file count.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

public class HotFileConditionFileSetting {

    private String wildcard;
    /**
     * Stays 0 when the XML has no count element.
     */
    private int count;
    private String monitorPath;

    public String getWildcard() {
        return wildcard;
    }

    public void setWildcard(String wildcard) {
        this.wildcard = wildcard;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMonitorPath() {
        return monitorPath;
    }

    public void setMonitorPath(String monitorPath) {
        this.monitorPath = monitorPath;
    }

}
