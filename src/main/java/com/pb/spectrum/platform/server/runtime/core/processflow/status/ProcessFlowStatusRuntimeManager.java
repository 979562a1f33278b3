/*
 * Defines the runtime status store for process flows, keyed by process id. Event callbacks record
 * flow and activity start and completion. Queries return a flow's status, its state or its
 * activity statuses. File resources can be attached to a process and fetched later. Listeners
 * registered here receive the same events.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.status;

import com.pb.spectrum.platform.server.runtime.api.processflow.ActivityRuntimeStatus;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeStatus;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.Collection;

public interface ProcessFlowStatusRuntimeManager {
    ProcessFlowRuntimeStatus getProcessFlowStatus(String processId);

    Collection<ActivityRuntimeStatus> getActivityStatus(String processId);

    void addFileResources(String processId, Collection<FileResource> fileResources);

    void processFlowStarted(ProcessFlowStartedEvent startedEvent);

    void processFlowCompleted(ProcessFlowCompletedEvent completedEvent);

    void activityStarted(ActivityStartedEvent activityStartedEvent);

    void activityCompleted(ActivityCompletedEvent activityCompletedEvent);
    
    void addProcessFlowListener(ProcessFlowListener listener);
    
    void removeProcessFlowListener(ProcessFlowListener listener);
    
    String getState(String processId);

    /**
     * In ProcessFlowStatusRuntimeManagerImpl this returns and clears the stored files, so each
     * resource is handed out once.
     */
    Collection<FileResource> getClientFiles(String processId);
}
