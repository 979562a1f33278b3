/*
 * Runs one step of a process flow: it wraps an ActivityTemplate and its context, tracks execution
 * state, and links to other activities through a Join of incoming transitions and a Split of
 * outgoing ones. The parent flow launches the activity when its join fires. start then runs the
 * template and, on normal completion, passes the result code to the split. stop may be called
 * while start is running; start marks COMPLETED only if the state is still RUNNING, so a cancelled
 * run never triggers the split. reset and cleanup prepare for later runs and remove working files.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.g1.dcg.activity.ActivityOutput;
import com.g1.dcg.activity.ActivityTemplate;
import com.g1.dcg.activity.SuccessActivityTemplate;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.runtime.api.processflow.ActivityInfo;
import com.pb.spectrum.platform.server.runtime.api.processflow.ExecutionState;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.ActivityOutputImpl;
import com.pb.spectrum.platform.server.transaction.api.processflow.TransactionStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlType
public class Activity implements ActivityInfo {

	private static final Logger logger = LoggerFactory.getLogger(Activity.class);

	private String id;
	private String label;
	private Split split;
	private Join join;
	private ProcessFlow parent;
    private Long result;
    private ExecutionState state = ExecutionState.READY;
	private ActivityTemplate template;
	private ServerActivityContext context;
	private List<ActivityInterfaceLocation> inputs;
	private List<ActivityInterfaceLocation> outputs;
    /**
     * Per-activity interfaces looked up by class; these are separate from what start registers on
     * the context.
     */
    private Map<Class, Object> interfaces = new HashMap<>();
    private File outputDir;
    private ActivityOutputImpl outputImpl;

    /**
     * Constructs activity; a default null constructor must always be present for an
     * entity that support JAXB marshalling.
     */
    public Activity() {
    }

	/**
	 * Only this constructor yields a runnable activity; the no-argument one leaves template and
	 * context null.
	 */
	public Activity(ActivityTemplate template, ServerActivityContext ctx) {
		if (template == null) {
			throw new IllegalArgumentException("Cannot create activity with null template");
		}
		if (ctx == null) {
			throw new IllegalArgumentException("Cannot create activity with null context");
		}
		this.template = template;
		this.context = ctx;
	}

    void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

	public ServerActivityContext getContext() {
		return context;
	}

	void setParentFlow(ProcessFlow parent) {
		this.parent = parent;
	}

	protected ProcessFlow getParentFlow() {
		return this.parent;
	}

    void setInputs(ActivityInterfaceLocation[] inputs) {
        this.inputs = new ArrayList<>(Arrays.asList(inputs));
    }

    public List<ActivityInterfaceLocation> getInputs() {
        return this.inputs;
    }

    public List<ActivityInterfaceLocation> getOutputs() {
        return this.outputs;
    }

    void setOutputs(ActivityInterfaceLocation[] outputs) {
        this.outputs = new ArrayList<>(Arrays.asList(outputs));
    }

    void setOutputDir(File outputDir)
    {
        this.outputDir = outputDir;
    }

	/**
	 * A start activity has no incoming transitions; a success activity is never a start activity,
	 * even without a join.
	 */
	boolean isStartActivity() {
		return (this.join==null || !this.join.hasTransitions()) && !isSuccessActivity();
	}

	boolean isSuccessActivity() {
		return this.template instanceof SuccessActivityTemplate;
	}

	/**
	 * Every failure ends in state FAILED and reaches the caller as a ProcessFlowRuntimeException;
	 * other exceptions are wrapped in one.
	 */
	public void start() {
        this.state = ExecutionState.RUNNING;
        try {

            template.setup();

            // Without an output directory the default ActivityOutputImpl is used; the holder is
            // rebuilt on every run.
            outputImpl = outputDir != null
                ? new ActivityOutputImpl(outputDir)
                : new ActivityOutputImpl();
            context.registerInterface(ActivityOutput.class, outputImpl);

            // Transaction status needs both this activity's id and the parent flow's process id,
            // so it is skipped when either is absent.
            if (getParentFlow() != null && getId() != null) {
                context.registerInterface(TransactionStatus.class, new TransactionStatus(getId(), getParentFlow().getProcessId()));
            }

            result = this.template.execute(context);

            // If stop set CANCELLED during execute, neither completion nor the split happens.
            if (ExecutionState.RUNNING.equals(this.state)) {
                this.state = ExecutionState.COMPLETED;
                if (this.split!=null) {
                    this.split.execute(result);
                }
            }
        } catch (ProcessFlowRuntimeException e) {
            this.state = ExecutionState.FAILED;
            throw e;
        } catch (Exception e) {
            this.state = ExecutionState.FAILED;
            throw new ProcessFlowRuntimeException(e);
        } finally {
        	// Teardown runs even when setup or execute throws; cleanup calls teardown as well.
        	template.teardown();
        }
	}

    public void stop() {
        logger.trace("Attempting stop of activity {}, state={}", this.label, this.state);
        // Only activities that are not in a dead state are stopped. CANCELLED is set before the
        // template is told to stop, so a concurrent start sees it.
        if (!this.state.isDead()) {
            logger.trace("Stopping activity {}, state={}", this.label, this.state);
            try {
                this.state = ExecutionState.CANCELLED;
                this.template.stop();
                logger.debug("Stopped activity {}, state={}", this.label, this.state);
            } catch (Exception e) {
                this.state = ExecutionState.FAILED;
                throw new ProcessFlowRuntimeException(e);
            }
        }
    }

    /**
     * Delete any working files related to this activity
     */
    void cleanup()
    {
        logger.trace("Cleaning up activity {}", this.label);
        if (template != null) {
            template.teardown();
        }
        cleanupLocations(inputs);
        cleanupLocations(outputs);
        logger.debug("Cleaned up activity {}", this.label);
    }

    private void cleanupLocations(List<ActivityInterfaceLocation> locations)
    {
        if (locations != null) {
            for (ActivityInterfaceLocation loc : locations) {
                loc.cleanup();
            }
        }
    }

    /**
     * Returns exit code from last run
     */
    public Long getResult()
    {
        return this.result;
    }

    public ExecutionState getState()
    {
        return this.state;
    }

    /**
     * Requires start to have run at least once, because outputImpl is null until then.
     */
    public Map getOutputFiles()
    {
        return outputImpl.getFiles();
    }

	/**
	 * Requires a join to exist. Join.fire returns true at most once per reset, so the parent
	 * launches this activity at most once per reset.
	 */
	void executeJoin(Transition transition) {
        if (this.join.fire(transition) && parent!=null)
            parent.launchActivity(this);
	}

	void setSplitType(SplitType type) {
		getOrCreateSplit().setSplitType(type);
	}

	void setJoinType(JoinType type) {
		getOrCreateJoin().setJoinType(type);
	}

	void addSplit(Transition transition) {
		getOrCreateSplit().addTransition(transition);
	}

	void addJoin(Transition transition) {
		getOrCreateJoin().addTransition(transition);
	}

    /**
     * Only the join and the state are cleared; result, split and the output holder keep their
     * values.
     */
    void reset() {
		if (this.join!=null) this.join.reset();
        this.state = ExecutionState.READY;
    }

	/**
	 * Synchronized lazy creation, so concurrent callers share one Split; getOrCreateJoin does the
	 * same for the Join.
	 */
	private synchronized Split getOrCreateSplit() {
		if (this.split==null)
			this.split = new Split();		

        return this.split;
	}

	private synchronized Join getOrCreateJoin() {
		if (this.join==null)
			this.join = new Join();
		
		return this.join;
	}

	public String toString() {
		return "split=["+this.split+"] join=["+this.join+"]";
	}

    public Object getInterface(Class ifaceClass) {
        Object iface = this.interfaces.get(ifaceClass);
        return iface;
    }

    public void registerInterface(Class ifaceClass, Object iface) {
        if (ifaceClass == null)
            throw new IllegalArgumentException("Cannot register with null class");
        if (iface == null)
            throw new IllegalArgumentException("Cannot register null interface object");
        this.interfaces.put(ifaceClass, iface);
    }

}
