/*
 * Keeps live status for running process flows in an entity cache keyed by process id and forwards
 * lifecycle events to registered listeners. processFlowStarted creates the cache entry.
 * activityStarted, activityCompleted, addFileResources and getClientFiles change that entry under
 * a per-process cache lock, using lockAndGet, then put, then unlock. processFlowCompleted notifies
 * listeners and then drops the entry, after which status queries fall back to the transaction
 * provider's stored status. The cache and the provider must be set through their setters before
 * any event arrives.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.status.impl;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.platform.server.runtime.api.processflow.ActivityRuntimeStatus;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeStatus;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeStatusEntry;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessFlowStatusRuntimeManagerImpl implements ProcessFlowStatusRuntimeManager {

    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowStatusRuntimeManagerImpl.class);

    /**
     * Wrapped with Collections.synchronizedList so that single add, remove, clear and addAll calls
     * are atomic across threads.
     */
    private List<ProcessFlowListener> processFlowListeners = Collections.synchronizedList(new ArrayList<ProcessFlowListener>());
    /**
     * Holds live per-process entries, keyed by process id; an entry is put by processFlowStarted
     * and removed by processFlowCompleted.
     */
    private EntityCache<String, ProcessFlowRuntimeStatusEntry> statusCache;
    /**
     * Supplies the persisted status when a process id is no longer in the cache.
     */
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    
    /**
     * Replaces rather than appends: the list is cleared first, and a null argument leaves it
     * empty. The same list instance is kept throughout.
     */
    public void setProcessFlowListeners(List<ProcessFlowListener> listeners) {
        this.processFlowListeners.clear();
        if(listeners != null) {
            processFlowListeners.addAll(listeners);
        }
    }
    
    public void setProcessFlowStatusCache(EntityCache<String, ProcessFlowRuntimeStatusEntry> cache) {
        statusCache = cache;
    }
    
    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider provider) {
        this.processFlowTransactionProvider = provider;
    }

    @Override
    public void addProcessFlowListener(ProcessFlowListener listener) {
        if(listener != null) {
            processFlowListeners.add(listener);
        }
    }

    @Override
    public void removeProcessFlowListener(ProcessFlowListener listener) {
        // Removing a listener that was never added does nothing; only the first equal occurrence
        // is removed.
        processFlowListeners.remove(listener);
    }

    @Override
    public void processFlowStarted(ProcessFlowStartedEvent startedEvent) {
        ProcessFlowRuntimeStatusEntry entry = new ProcessFlowRuntimeStatusEntry();
        // The entry id is the process id, which every other method uses as the cache key.
        entry.setId(startedEvent.getProcessId());
        
        ProcessFlowRuntimeStatus status = new ProcessFlowRuntimeStatus();
        status.setProcessId(startedEvent.getProcessId());
        status.setProcessFlowId(startedEvent.getProcessFlowId());
        status.setStarted(startedEvent.getTimestamp());
        status.setState(startedEvent.getState().toString());
        status.setStartedByUser(startedEvent.getUser());
        
        entry.setStatus(status);
        
        // The entry is cached before listeners run, so a listener that queries status already sees
        // the new flow.
        statusCache.put(entry);
        for(ProcessFlowListener listener: processFlowListeners) {
            listener.processFlowStateChanged(startedEvent);
        }
    }

    @Override
    public synchronized void processFlowCompleted(ProcessFlowCompletedEvent completedEvent) {
        // Listeners run first so they can still read the live entry. The finally removes the entry
        // even if a listener throws.
        try {
            for(ProcessFlowListener listener: processFlowListeners) {
                listener.processFlowStateChanged(completedEvent);
            }
        }
        finally {
            statusCache.remove(completedEvent.getProcessId());
        }
    }

    @Override
    public void activityStarted(ActivityStartedEvent activityStartedEvent) {
        String processId = activityStartedEvent.getProcessId();
        logger.debug("activity started --> {} locked",processId);
        // lockAndGet takes the process's cache lock, and the finally releases it whether building
        // or storing the activity succeeds or throws.
        try {
            ProcessFlowRuntimeStatusEntry entry = statusCache.lockAndGet(processId);
            ActivityRuntimeStatus activityStatus = new ActivityRuntimeStatus();
            activityStatus.setProcessId(activityStartedEvent.getProcessId());
            activityStatus.setActivityId(activityStartedEvent.getActivityId());
            activityStatus.setStarted(activityStartedEvent.getTimestamp());
            activityStatus.setLabel(activityStartedEvent.getLabel());
            activityStatus.setState(activityStartedEvent.getState().toString());
          
            entry.addActivity(activityStatus);
            // The changed entry is written back with put while the lock is still held.
            statusCache.put(entry);
        }
        finally {
            statusCache.unlock(processId);
            logger.debug("activity started <-- {} unlocked",processId);
        }
        // Listeners are notified only after the lock is released, so listener work does not run
        // under this process's lock.
        for(ProcessFlowListener listener: processFlowListeners) {
            listener.activityStateChanged(activityStartedEvent);
        }
    }

    @Override
    public void activityCompleted(ActivityCompletedEvent activityCompletedEvent) {
        // The order is the reverse of activityStarted: listeners are told first, and the finally
        // updates the cache even if a listener throws.
        try {
            for(ProcessFlowListener listener: processFlowListeners) {
                listener.activityStateChanged(activityCompletedEvent);
            }
        } finally {
            String processId = activityCompletedEvent.getProcessId();
            logger.debug("activity completed --> {} locked",processId);
            try {
                ProcessFlowRuntimeStatusEntry entry = statusCache.lockAndGet(processId);
                // A missing entry or an unknown activity id skips the update, for example when a
                // completion arrives after processFlowCompleted has removed the entry.
                ActivityRuntimeStatus status = entry != null ? entry.getActivity(activityCompletedEvent.getActivityId()) : null;
                if(status != null) {
                    status.setFinished(activityCompletedEvent.getTimestamp());
                    status.setComment(activityCompletedEvent.getActivityId());
                    status.setReturnCode(activityCompletedEvent.getReturnCode());
                    statusCache.put(entry);
                }
            }
            finally {
                statusCache.unlock(processId);
                logger.debug("activity completed <-- {} unlocked",processId);
            }
        }
    }

    @Override
    public String getState(String processId) {
        // Goes through getProcessFlowStatus, so a finished flow reports its stored state.
        ProcessFlowRuntimeStatus status = getProcessFlowStatus(processId);
        return status != null ? status.getState() : null;
    }

    @Override
    public void addFileResources(String processId, Collection<FileResource> fileResources) {
        logger.debug("add file resources --> {} locked",processId);
        try {
            ProcessFlowRuntimeStatusEntry entry = statusCache.lockAndGet(processId);
            // Files can only be attached while the flow still has a cache entry. Otherwise
            // IllegalStateException is thrown, and the finally still unlocks.
            if(entry != null) {
                logger.debug("addFileResources(): {} -> {}",processId,fileResources.size());
                entry.addClientFileResources(fileResources);
                statusCache.put(entry);
            }
            else {
                throw new IllegalStateException("No running process flow with id: " + processId);
            }
        }
        finally {
            statusCache.unlock(processId);
            logger.debug("add file resources <-- {} unlocked",processId);
        }
    }
    
    @Override
    public synchronized ProcessFlowRuntimeStatus getProcessFlowStatus(String processId) throws ProcessFlowRuntimeException {
        ProcessFlowRuntimeStatusEntry entry = statusCache.get(processId);
        ProcessFlowRuntimeStatus status;
        if(entry != null) {            
            status = entry.getStatus();
        }
        else {
            // On a cache miss the status is rebuilt from the transaction provider, and transaction
            // errors are rethrown as ProcessFlowRuntimeException. Unlike the status built in
            // processFlowStarted, this one also carries the finish time and the process number.
            try {
                ProcessFlowStatus pflowStatus = processFlowTransactionProvider.getProcessFlowStatus(processId);
                
                status = new ProcessFlowRuntimeStatus();            
                status.setFinished(pflowStatus.getFinished());
                status.setProcessFlowId(pflowStatus.getProcessFlowId());
                status.setProcessId(processId);
                status.setProcessNum(pflowStatus.getProcessNum());
                status.setStarted(pflowStatus.getStarted());
                status.setStartedByUser(pflowStatus.getStartedBy());
                status.setState(pflowStatus.getState());
            }
            catch (ProcessFlowTransactionException e) {
                throw new ProcessFlowRuntimeException(e);
            }
        }
        
        return status;
    }
    
    @Override
    public Collection<ActivityRuntimeStatus> getActivityStatus(String processId) {
        // Reads without taking the cache lock, and returns null rather than an empty collection
        // when the process is not cached.
        ProcessFlowRuntimeStatusEntry entry = statusCache.get(processId);    
        return entry != null ? entry.getActivities().values() : null;
    }

    @Override
    public Collection<FileResource> getClientFiles(String processId) {
        Collection<FileResource> clientFiles = null;
        logger.debug("get client files --> {} locked",processId);
        try {
            ProcessFlowRuntimeStatusEntry entry = statusCache.lockAndGet(processId);
            if(entry != null) {
                // Files are handed out once: the entry's resources are cleared and the entry is
                // written back, so a second call returns only files added since the first.
                clientFiles =entry.getAndClearClientFileResources();
                statusCache.put(entry);
            }
        }
        finally {
            statusCache.unlock(processId);
            logger.debug("get client files <-- {} unlocked",processId);
        }        
        // An uncached process id gives an empty list rather than null.
        return clientFiles !=null ? clientFiles : Collections.<FileResource>emptyList();
    }

}
