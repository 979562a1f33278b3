/*
 * Asynchronous event carrying a job process's new state and comments, plus a flag that marks
 * whether the event reports the job's start; listeners reach the process and its id through it.
 */
package com.pb.spectrum.platform.server.runtime.core.job.event;

import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;

import java.util.List;

public class JobStateChangeEvent extends AsynchEvent {
    
    private JobProcessState state;
    private List<String> comments;
    private JobProcess process;
    private boolean startEvent;
    
    public JobStateChangeEvent(JobProcess process, boolean startEvent, JobProcessState state, List<String> comments) {
        this.process = process;
        this.startEvent = startEvent;
        this.state = state;
        // The list reference is kept as given, so later changes made to it by the caller show
        // through getComments.
        this.comments = comments;
    }
    
    /**
     * Needs a non-null process, because the id is read from it on every call, including from
     * toString.
     */
    public String getProcessId() {
        return process.getProcessId();
    }
    
    public JobProcess getProcess() {
        return process;
    }
    
    public JobProcessState getState() {
        return this.state;
    }
    
    public List<String> getComments() {
        return this.comments;
    }
    
    public boolean isStartEvent() {
        return startEvent;
    }
    
    /**
     * The fields are appended directly after the superclass text, with no separator before
     * processId.
     */
    public String toString() {
        return super.toString() + "processId=" + getProcessId() + " state=" + getState() + " comments=" + getComments();
    }
}
