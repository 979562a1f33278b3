package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStoppedEvent;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.ActivityRunner;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ProcessFlow class represents a sequence of actions.
 * A ProcessFlow consists of a collection of Activity objects, each of which
 * performs a specific task. Each Activity is connected to zero, one, or more
 * upstream and downstream Activities with Transition objects.
 * A Transition represents the connection and (optionally) a gating condition
 * for the transition into the next Activity.
 */
@SecuredRunnable
public class ProcessFlow implements Runnable
{
	 private static final int NUM_ITERATIONS = 3;
    private static Logger logger = LoggerFactory.getLogger(ProcessFlow.class);

    private String user;
    private String processId;
    private String id;
    private ExecutionState state;
    private ExecutionQueue queue;
    private AtomicLong startedActivities = new AtomicLong();
    private AtomicLong completedActivities = new AtomicLong();
    private AtomicLong completedSuccessActivities = new AtomicLong();
    // activities keyed by their id
    private Map<String, Activity> activityMap;
    private ProcessFlowStatusRuntimeManager statusManager;
    private Map<Class,Object> interfaces;
    private List<ActivityVisitor> visitors;
    private File outputDir;
    
    
    public String toString(){
    	return "ProcessFlow{processId=" + processId + ", id='" + id + '\'' + ", state=" + state +
        '}';
    }

    /**
     * Creates a new ProcessFlow with the given id using the given ExecutionQueue
     * @param id
     * @param aQueue
     */
    ProcessFlow(String id, ExecutionQueue aQueue, ProcessFlowStatusRuntimeManager statusManager)
    {
        state = ExecutionState.READY;
        interfaces = new HashMap<Class,Object>();
        visitors = new ArrayList<ActivityVisitor>();
        this.id = id;
        queue = aQueue;
        this.statusManager = statusManager;
    }


    public void setUser(String username) {
        user = username;
    }


    public String getUser() {
        return user;
    }
    /**
     * @param id the process id
     */
    public void setProcessId(String id)
    {
        processId = id;
    }

    /**
     * @return the process id
     */
    public String getProcessId()
    {
        return processId;
    }

    /**
     * Returns the id for this ProcessFlow.
     * @return
     */
    public String getId()
    {
        return id;
    }

    /**
     * Sets the ExecutionQueue this ProcessFlow should use.
     * @param aQueue
     */
    public void setExecutionQueue(ExecutionQueue aQueue)
    {
        queue = aQueue;
    }

    public void setOutputDir(File outputDir){
        this.outputDir = outputDir;
    }

    public File getOutputDir(){
        return outputDir;
    }

    public ExecutionState getState()
    {
        return state;
    }

    /**
     * Register an interface by its class.
     * @param interfaceClass
     * @param iface
     */
    public void registerInterface(Class interfaceClass, Object iface)
    {
        interfaces.put(interfaceClass, iface);
    }

    /**
     * Get an interface by its class.
     * @param ifaceClass
     * @return the interface or null if none registered with that class.
     */
    public Object getInterface(Class ifaceClass)
    {
        return interfaces.get(ifaceClass);
    }

    /**
     * Called by the factory to give the ProcessFlow its collection of Activities.
     * @param activities
     */
    void setActivities(List<Activity> activities)
    {
        activityMap = new HashMap<String, Activity>();
        for(Activity activity : activities){
            activity.setParentFlow(this);
            activityMap.put(activity.getId(), activity);
        }
    }

    /**
     * Create a connection, with the given Transition, between the two Activities specified by
     * their id. Convenience method. Delegates to
     * {@link #joinActivities(Transition, Activity, Activity)}.
     * @param transition
     * @param fromActivityId
     * @param toActivityId
     */
    public void joinActivities(Transition transition, String fromActivityId, String toActivityId)
    {
        joinActivities(transition, getActivity(fromActivityId), getActivity(toActivityId));
    }

    /**
     * Create the transition between two activities.
     * @param transition
     * @param fromActivity
     * @param toActivity
     */
    public void joinActivities(
        Transition transition,
        Activity fromActivity,
        Activity toActivity)
    {
        if(transition == null) throw new IllegalArgumentException("Cannot join activities with a null transition");
        if(fromActivity == null) throw new IllegalArgumentException("Cannot join activities with a null fromActivity");
        if(toActivity == null) throw new IllegalArgumentException("Cannot join activities with a null toActivity");

        transition.setFromActivity(fromActivity);
        transition.setToActivity(toActivity);

        // Add the transition to the splits for the fromActivity
        fromActivity.addSplit(transition);

        // Add the transition as a join for the toActivity
        toActivity.addJoin(transition);
    }

    /**
     * Convenience method for lookup of the Activity by its id.
     * @param id
     * @return
     */
    private Activity getActivity(String id)
    {
        return activityMap != null ? activityMap.get(id) : null;
    }

    /**
     * Called to start the first Activities in this ProcessFlow.
     */
    public void start()
    {
        if(queue == null)
        {
            throw new IllegalStateException("No execution queue has been provided");
        }

        try
        {
         // loop over the activities in this flow, letting each visitor have a go
            // at each one

            for(Activity activity : activityMap.values())
            {
                for(ActivityVisitor visitor : visitors)
                {
                    visitor.visit(activity);
                }
            }
            
            state = ExecutionState.RUNNING;
            statusManager.processFlowStarted(new ProcessFlowStartedEvent(processId, id, state, user));
            // start the start activities
            logger.trace("Starting activities for process {}.{}", id, processId);
            for(Activity activity : activityMap.values())
                if(activity.isStartActivity()){
                    launchActivity(activity);
                }

            logger.debug("Started all activities for process {}.{}", id, processId);
        }
        catch (Throwable e)
        {
            fail(e);
        }
    }

    /**
     * Called to cancel this ProcessFlow.
     */
    public void stop(String user)
    {
        logger.debug("Process flow {}.{} cancelled by {}", new Object[]{id,processId,user});
        stop("Cancelled by "+user, ExecutionState.CANCELLED, null);
    }

    public void abort(String msg)
    {
        logger.debug("Process flow {}.{} aborted", id, processId);
        stop(msg, ExecutionState.FAILED, null);
    }

    /**
     * Called to start an Activity on the execution queue.
     * @param activity
     */
    void launchActivity(Activity activity)
    {
        if(queue != null) 
        {
        	try
			{
				logger.trace("Launching Activity {}", activity.getLabel());
				activity.setOutputDir(getOutputDir());
				ActivityRunner runner = new ActivityRunner(activity);
				ActivityProgressListener listener = new ActivityProgressListenerImpl(activity);
				runner.setProgressListener(listener);
				queue.startActivity(runner);
				logger.debug("Launched Activity {}", activity.getLabel());
			} catch (Throwable e)
			{
				fail(e);
			}
        }
    }

    /**
     * Invoked when an Activity starts. Counts it and reports the start.
     */
    private void activityStarted(Activity activity)
    {
        long numStarted = startedActivities.incrementAndGet();
        statusManager.activityStarted(new ActivityStartedEvent(processId, activity.getId(), activity.getLabel(), activity.getParentFlow().getProcessId()));
        logger.debug("Activity started {} number {}", activity.getLabel(), numStarted);

    }

    /**
     * Invoked when an Activity completes. If there are no running Activities
     * left, the ProcessFlow is completed.
     */
    private void activityCompleted(Activity activity)
    {
        long numCompleted = completedActivities.incrementAndGet();
        logger.trace("Completing Activity {} number {}", activity.getLabel(), numCompleted);

        if(activity.isSuccessActivity()){
            completedSuccessActivities.incrementAndGet();
            logger.debug("Success activity completed.  Stopping other activities");
            stopActivities(activity);
        }

        if(!hasRunningActivities(startedActivities.get(), numCompleted)){
            completeProcess();
        }
        try {
            statusManager.activityCompleted(new ActivityCompletedEvent(processId, activity.getId(), activity.getState(), null, activity.getResult()));
        }
        catch (Throwable e){
            logger.warn("Error update status for activity '{}' when complete for process flow '{}'", activity.getLabel(), getId());
        }
        logger.debug("Activity completed {} number {}", activity.getLabel(), numCompleted);
    }

    /**
     * Invoked when an executing Activity throws an exception.<br>
     * The ProcessFlow will be stopped as failed when this event occurs.
     *
     * @param activity
     * @param e
     */
    private void activityFailed(Activity activity, Throwable e)
    {
        long numCompleted = completedActivities.incrementAndGet();
        logger.debug("Failing Activity {} number {}", activity.getLabel(), numCompleted);
        logger.debug("Exception", e);
        Throwable rootCause = ThrowableUtil.getRootCause(e);
        String msg = rootCause.getMessage() != null ? rootCause.getMessage() : rootCause.toString();

        try {
            statusManager.activityCompleted(new ActivityCompletedEvent(processId, activity.getId(), activity.getState(), msg, activity.getResult()));
        }
        catch (Throwable ef){
            logger.warn("Error update status for activity '{}' when failed for process flow '{}'", activity.getLabel(), getId());
        }

        stop("Activity ["+activity.getLabel()+"] failed: "+msg, ExecutionState.FAILED, activity);

        logger.debug("Failed Activity {} number {}", activity.getLabel(), numCompleted);
    }

    /**
     * Any uncaught exception which might be thrown by this ProcessFlow.
     * This ProcessFlow will be stopped as failed.
     *
     * @param e any exception
     */
    private void fail(Throwable e)
    {
        logger.debug("Process flow {} failed", id);
        logger.debug("Exception", e);
        Throwable rootCause = ThrowableUtil.getRootCause(e);
        stop("Process flow failed: "+rootCause.getMessage(), ExecutionState.FAILED, null);
    }

    private void stop(String msg, ExecutionState state, Activity failedActivity)
    {
        this.state = state;
        logger.trace("Stopping process flow {}.{} with state {}", new Object[]{id, processId, state});
        stopActivities(failedActivity);
        try {
            statusManager.processFlowCompleted(new ProcessFlowStoppedEvent(processId, id, state, msg, user));
        }
        catch (Throwable e)        {
            logger.warn("Error update status for process Flow Completed '{}' when stop flow '{}'", getId());
        }
        completeProcess();
        logger.debug("Stopping complete for process flow {}.{} with state {}", new Object[]{id, processId, state});

    }

    private void stopActivities(Activity failedActivity){
        for(Activity activity : activityMap.values()){
            if(failedActivity != null && failedActivity.getId().equals(activity.getId())) continue;
            logger.debug("Calling stop on {}", activity.getLabel());
            activity.stop();
        }
        logger.trace("Waiting for activities to complete");

        try{
            while(hasRunningActivities(startedActivities.get(), completedActivities.get())){
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException e){
            Thread.currentThread().interrupt();
        }
    }

    private boolean hasRunningActivities(long numStarted, long numCompleted){
         //Because running an activity can be a multi-step process of starting an activity we have to check it a few times.
        //There may be better way to handle this but this is ok for now.
        boolean running = numStarted != numCompleted;
        if(!running) {
            try {
                for (int x=0;x<NUM_ITERATIONS;x++){
                    long newNumStarted = startedActivities.get();
                    if(newNumStarted != numStarted){
                        running = true;
                        break;
                    }
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e){
                Thread.currentThread().interrupt();
            }
        }

        return running;
    }

    private void completeProcess(){
        logger.trace("Attempting completeProcess() state={}, started={}, completed={}", new Object[]{state, startedActivities.get(), completedActivities.get()});
        if(!state.isDead()){
            // If any activities are successful consider the flow as a successful.
            state = completedSuccessActivities.get() > 0 ? ExecutionState.SUCCEEDED : ExecutionState.FAILED;
            try {
                statusManager.processFlowCompleted(new ProcessFlowCompletedEvent(processId, id, state, user));
            }
            catch (Throwable e){
                logger.warn("Error update status for process Flow Completed '{}' when complete flow '{}'", getId());
            }
        }
        cleanupActivities();
        queue = null;
        logger.debug("CompletedProcess {}.{}", id, processId);
    }

    private void cleanupActivities(){
        for(Activity activity : activityMap.values()){
            activity.cleanup();
        }
    }

    void reset(){
        for(Activity activity : activityMap.values()){
            activity.reset();
        }
        startedActivities.set(0L);
        completedActivities.set(0L);
        completedSuccessActivities.set(0L);
    }

    /**
     * Add an ActivityVisitor to the list of visitors to this ProcessFlow.
     * Each visitor visits each activity when the flow starts.
     * @param visitor
     */
    public void addVisitor(ActivityVisitor visitor)
    {
        visitors.add(visitor);
    }

    private class ActivityProgressListenerImpl implements ActivityProgressListener
    {
        private Activity monitoredActivity;
        ActivityProgressListenerImpl(Activity activity)
        {
            monitoredActivity = activity;
        }
        public void activityStarted()
        {
            ProcessFlow.this.activityStarted(monitoredActivity);
        }
        public void activityFinished()
        {
            ProcessFlow.this.activityCompleted(monitoredActivity);
        }
        public void exceptionThrown(Exception e)
        {
            ProcessFlow.this.activityFailed(monitoredActivity, e);
        }
    }
    
    
    @Override
	public void run()
    {
    	start();
    }
}
