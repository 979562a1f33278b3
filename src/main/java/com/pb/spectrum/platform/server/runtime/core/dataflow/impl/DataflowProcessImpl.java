/*
 * Runs one dataflow and tracks its lifecycle state, its comments and the visitors applied to its
 * stages. The constructor puts the dataflow name into the context. `run` pushes a per-dataflow log
 * name, initializes the dataflow, applies the pre-execute visitors once and delegates to the
 * dataflow, then records SUCCEEDED or FAILED and always cleans up. `cancel` and `fail` can be
 * called from another thread; they abort the dataflow and move it to a final state. Every state
 * change goes through `setState`, which leaves a dead state unchanged and fires events only for
 * top-level processes.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.logging.Slf4JLoggerStack;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a dataflow as it's running.
 *
 */
@SecuredRunnable
public class DataflowProcessImpl implements DataflowProcess 
{
	private static final Logger logger = LoggerFactory.getLogger(DataflowProcessImpl.class);
	
	private String processId;
    private Dataflow dataflow;
    private Map settings;
    private List<String> comments;
    /**
     * Starts as READY; `run` resets it to READY before each execution.
     */
    private DataflowProcessState state = DataflowProcessState.READY;
    /**
     * Only a top-level process publishes state change events through the dispatcher.
     */
    private boolean topLevelProcess = true;
    private ProductEventRuntimePublisher dispatcher;
    /**
     * Used by the no-argument `run`; when it is null that run uses BATCH.
     */
    private RunMode localRunMode;

    private List<StageContextVisitor> postBuildVisitors;
    /**
     * Once set by `postBuild`, the visitors are not applied again, and `addPostBuildVisitor`
     * throws.
     */
    private boolean postBuildVisitorsApplied;

    private List<StageContextVisitor> preExecuteVisitors;
    /**
     * Set by the first `run`, so a later `run` on the same process does not re-apply the
     * pre-execute visitors.
     */
    private boolean preExecuteVisitorsApplied;

    /**
     * Creates a new dataflow process wrapping a transient dataflow defn.
     * @param processId process identifier
     * @param dataflow transient dataflow defn
     * @param dispatcher dispatcher for dataflow events
     */
    public DataflowProcessImpl(String processId, Dataflow dataflow, ProductEventRuntimePublisher dispatcher)
    {
        this.processId = processId;

        if (dataflow == null)
        {
            throw new IllegalArgumentException("Cannot provide a null dataflow");
        }
    	this.dataflow = dataflow;
    	this.dispatcher = dispatcher;

        // Replaced wholesale by `setSettings`, which may install null; `getSetting` handles that
        // case.
        settings = new Hashtable();

        // Use a synchronized list since the comments may be accessed concurrently
        comments = Collections.synchronizedList(new ArrayList<String>());

        //
        // Always add the dataflow name to the context
        //
        addContextValue("DataflowName", dataflow.getId());

        // define post-build and pre-execute lists
        postBuildVisitors = new ArrayList<StageContextVisitor>();
        preExecuteVisitors = new ArrayList<StageContextVisitor>();
    }


    /**
     * Returns the identifier of this dataflow process.
     */
    public String getProcessId()
    {
        return processId;
    }

    public void setParentDataflow(Dataflow parent)
    {
    	dataflow.setParent(parent);
    }

    public Dataflow getParentDataflow()
    {
        return dataflow.getParent();
    }

    public List<String> getComments()
    {
        return Collections.unmodifiableList(comments);
    }
    
    public void setRunMode(RunMode runMode)
    {
    	this.localRunMode = runMode;
    }

	public void setUser(String user)
	{
		// The user is kept only as the "CurrentUser" context value on the wrapped dataflow.
		dataflow.setContextValue("CurrentUser", user);
	}

	public ProductEventRuntimePublisher getEventDispatcher() {
		return dispatcher;
	}


    public String getDataflowId() 
    {
        return dataflow.getId();
    }


    @Override
	public void addContextValue(String key, String value)
	{
		dataflow.setContextValue(key, value);
	}


    @Override
    public void addComment( String value )
    {
        // Null and empty comments are dropped, so `setState` can pass a null comment without
        // adding anything.
        if (value != null && !value.isEmpty()) {
            comments.add( value );
        }
    }


	public void setTopLevelProcess(boolean flag)
    {
        topLevelProcess = flag;
    }

    public boolean isTopLevelProcess()
    {
        return topLevelProcess;
    }

        public void run()
        {
            if (localRunMode != null) {
                run (localRunMode, null);
            } else {
                run (RunMode.BATCH, null);
            }
        }

    public void run(RunMode runMode, Map<String,String> options)
    {
        // The monitor is started outside the try, so the inner finally always stops it.
        Monitor m = MonitorFactory.start("DataflowProcess");
    	try {
            // This assigns the field directly instead of calling `setState`. That overwrites even
            // a dead state from a previous run and fires no event, so the READY to RUNNING change
            // below is reported as a start event.
            state = DataflowProcessState.READY;
            String dataflowId = dataflow.getId();
            assert dataflowId != null && dataflowId.length() != 0;
            // For a dataflow id "Orders" the log name is "com.g1.dcg.component.Orders". It is
            // pushed on the logger stack and also stored as the "g1server.logName" context value.
            String logName = "com.g1.dcg.component." + dataflowId;
            Slf4JLoggerStack.push(logName);
            addContextValue("g1server.logName", logName);

            dataflow.setRunMode(runMode);

            // If `initialize` throws, the state goes straight from READY to FAILED, so no start
            // event is fired.
            dataflow.initialize();
            setState(DataflowProcessState.RUNNING);

            if (!preExecuteVisitorsApplied) {
                accept(preExecuteVisitors);
                preExecuteVisitorsApplied = true;
            }

            // Delegate to the runtime-specific dataflow.
            dataflow.run(options);
            // If `cancel` or `fail` already moved the process to a dead state, `setState` keeps
            // that state here.
            setState(DataflowProcessState.SUCCEEDED);
        }
            catch (RuntimeException x)
            {
                // Runtime exceptions are rethrown unchanged. Checked exceptions are wrapped in
                // `DataflowRuntimeException`. In both cases the exception text becomes a comment.
                setState(DataflowProcessState.FAILED, x);
                throw x;
            }
            catch (Exception x)
            {
                setState(DataflowProcessState.FAILED, x);
                throw new DataflowRuntimeException(x);
            }
            finally
            {
                try
                    {
                        // Cleanup errors are logged instead of thrown, so they do not replace the
                        // exception from the run.
                        dataflow.cleanup();
                    }
                catch (Exception firstEx)
                    {
                        logger.error("Error during dataflow cleanup", firstEx);
                    }
                finally
                    {
                        //if an exception is thrown we still want to pop the log stack
                        Slf4JLoggerStack.pop();
                        // The log stack is popped and the monitor stopped even when `cleanup`
                        // throws.
                        m.stop();
                    }
            }
    }


	/**
     * Used to cancel this running Dataflow.  Once the dataflow is canceled, it
     * cannot be returned to a running state.
     *
     * @param comment a comment explaining why the dataflow was canceled
     */
    public void cancel(String comment) throws Exception
    {
        logger.trace("Canceling {}", getProcessId());

        // Cancelling a process that is already dead does nothing.
        if (getState().isDead()) {
            return;
        }

        if (!getState().isDead()) {
            // The monitor is held so that `notify` can wake one thread waiting on this process.
            synchronized( this ) {

                dataflow.abort();

                addComment(comment);
                // The comment is added before the state change, so the CANCELLED event already
                // carries it.
                setState(DataflowProcessState.CANCELLED);
                notify();
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Cancelling dataflow process with state: "+getState());
            }
        }
    }

    /**
     * Fails this running Dataflow.
     *
     * @param comment a comment explaining why the dataflow was failed
     */
    public void fail(String comment) throws Exception
    {
        logger.trace("Failing {}", getProcessId());

        // Failing an already FAILED process is a no-op. Any other dead state is rejected with
        // `IllegalStateException`.
        if (getState().equals(DataflowProcessState.FAILED)) {
            return;
        }

        if (getState().isDead()) {
            throw new IllegalStateException("state=" + getState() + ": can fail a dataflow only if it is " + DataflowProcessState.RUNNING);
        }

        synchronized (this) {
            // Unlike `cancel`, the state is set before aborting, and the comment is added after
            // the FAILED event has fired.
            setState(DataflowProcessState.FAILED);
            dataflow.abort();
            addComment(comment);

            notify();
        }
    }

    public void addPostBuildVisitor(StageContextVisitor visitor) {
        // Visitors must be added before `postBuild` applies them.
        if (postBuildVisitorsApplied) {
            throw new IllegalStateException("Attempting to add to list of post build visitors after they have been applied: " + visitor.getClass());
        } else {
            postBuildVisitors.add(visitor);
        }
    }

    public void postBuild() throws Exception {
        // Only the first call applies the visitors; later calls return without visiting.
        if (!postBuildVisitorsApplied) {
            accept(postBuildVisitors);
            postBuildVisitorsApplied = true;
        }
    }

    public void addPreExecuteVisitor(StageContextVisitor visitor) {
        preExecuteVisitors.add(visitor);
    }

    public void accept(StageContextVisitor visitor) throws Exception {
        // A null visitor is ignored rather than passed to the dataflow.
        if (visitor != null) {
            dataflow.visit(visitor);
        }
    }

    private void accept(List<StageContextVisitor> visitors) throws Exception {
        dataflow.visit(visitors);
    }



    public void registerListener(EventListener listener, Class eventType)
    {
        dispatcher.registerListener(listener, eventType);
    }

    public String getSetting(String key)
    {
        if (settings == null)
        {
            return null;
        }

        // Values are cast to String, so a non-String value in the map throws `ClassCastException`.
        return (String) settings.get(key);
    }

    public void setSettings(Map settings)
    {
        this.settings = settings;
    }

    public DataflowProcessState getState()
    {
        return state;
    }

    private void setState(DataflowProcessState state, String comment)
    {
        // The comment is recorded even when the state itself is not changed.
        addComment(comment);

        //  if this process has already gone into a "dead" state, don't change it
        if (this.state.isDead()) return;

        // An event fires only on a real change, and it is flagged as a start event only for READY
        // to RUNNING.
        boolean stateChanged = !this.state.equals(state);
        boolean startEvent   = stateChanged &&
                                this.state.equals(DataflowProcessState.READY) &&
                                state.equals(DataflowProcessState.RUNNING);

        this.state = state;
        if (stateChanged)
        {
            fireStateChangeEvent(startEvent);
        }
    }

    private void setState(DataflowProcessState state)
    {
        setState(state, (String)null);
    }

    private void setState(DataflowProcessState state, Throwable t)
    {
        String comment = null;

        if (t != null)
        {
            // The name comes from the root cause but the message from the outer throwable. With
            // name "X" and message "m" the comment is "X: m"; with only one of them it is just
            // that part.
            Throwable rootCause = ThrowableUtil.getRootCause(t);
            String name = ThrowableUtil.getUnqualifiedName(rootCause.getClass().getName());
            String message = t.getMessage();

            comment = (name == null ? "" : name)
                        + (name != null && message != null ? ": " : "")
                        + (message == null ? "" : message);
        }

        setState(state, comment);
    }

    private void fireStateChangeEvent(boolean startEvent)
    {
        if (topLevelProcess)
        {
            // The event receives the read-only view of the comment list, which reflects comments
            // added later.
            dispatcher.fireEvent(new DataflowStateChangeEvent(this, state, startEvent, getComments()));
        }
    }


    /**
     *  Marks this dataflow as "remote".
     */
    public void setRemote(boolean flag)
    {
        // Passes the flag through to the wrapped dataflow.
        if (dataflow != null) {
            dataflow.setRemote(flag);
        }
    }


    public Dataflow getDataflow()
    {
        return dataflow;
    }
}
