package com.pb.spectrum.platform.server.runtime.core.processflow.activities.job;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings of a job activity: the dataflow options passed to the job, bound from the activity's settings XML
 * ({@code <JobActivitySettings><options><entry><key>..</key><value>..</value></entry></options></JobActivitySettings>}).
 */
@XmlRootElement(name = "JobActivitySettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class JobActivitySettings {
    private Map<String, String> options = new HashMap<String, String>();

    public Map<String, String> getOptions() {
        return options;
    }
}
