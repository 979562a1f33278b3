/*
 * Defines a runnable job that wraps a dataflow process. It exposes the job's identifiers, state
 * and comments, offers pause, resume, cancel and fail controls, and lets a visitor reach the stage
 * contexts.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

import java.util.List;

/**
 * Extends Runnable, so a thread or executor can drive the job through run().
 */
public interface JobProcess extends Runnable {
    
    public String getProcessId();
    
    public String getJobId();
    
    public void registerListener(EventListener listener, Class cl);
    
    public void accept(StageContextVisitor visitor) throws Exception;
    
    public JobProcessState getState();

    public DataflowProcess getProcess();
    
    public List<String> getComments();
    
    public void addComment(String comment);
    
    public void pause() throws Exception;
    
    public void resume() throws Exception;
    
    public void cancel(String comment) throws Exception;
    
    public void fail(String comment) throws Exception;
}
