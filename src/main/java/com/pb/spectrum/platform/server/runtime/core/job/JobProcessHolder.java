/*
 * Mutable bean that keeps a job process, the submit info returned for it and its stored status
 * together, so they can be passed around as one unit.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;

public class JobProcessHolder {
    private JobProcess process;
    private JobSubmitInfo jobInfo;
    private JobStatus jobStatus;
    
    /**
     * All three fields start null, and callers fill them through the setters.
     */
    public JobProcessHolder() {}
    
    public JobProcess getProcess() {
        return process;
    }
    
    public void setProcess(JobProcess process) {
        this.process = process;
    }

    public JobSubmitInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobSubmitInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }
    
    public JobStatus getJobStatus() {
        return jobStatus;
    }
}
