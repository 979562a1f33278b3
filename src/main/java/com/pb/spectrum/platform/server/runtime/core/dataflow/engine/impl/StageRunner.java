/*
 * Runs one stage instance against its context. The constructor points every port at this runner,
 * and initialize binds the runner to a dataflow and resets the context. start asks the dataflow to
 * start the stage at most once. call then executes the stage on a worker thread; in finally blocks
 * it restores the thread's state, closes outputs, checks in feature tokens, and reports the stop
 * to the dataflow. A runner that never started is stopped through closeOutputs once each input
 * port has been counted down. cancel sets the context's cancel flag and interrupts the worker
 * thread.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.logging.Slf4JLoggerStack;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureTokens;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.io.PrintWriter;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StageRunner represents an instance of a Stage for a given Context (properties)
 */
public class StageRunner implements StageLifecycle,Callable
{
    private final static Logger log = LoggerFactory.getLogger(StageRunner.class);

    private Stage            stage;
	private Object           id = null;
	private String           stageName=null;
    private ServerStageContext context;
    private boolean          started = false;
    /**
     * Input ports still open for a stage that was never started. initialize sets it, and
     * closeOutputs counts it down.
     */
    private int              portCount;
    private DataflowImpl            dataflow;
	private String         tablespaceId;
	/**
	 * Set only while call is executing. isRunning, cancel and dumpStack rely on it.
	 */
	private Thread         runningThread;
	private boolean        blocked;

	public StageRunner(Object id
			,String stageName
			,Stage   stage
			,ServerStageContext context)
	{
		this(id,stageName,stage,context,null);
	}

	public StageRunner(Object id
			,String stageName
			,Stage   stage
			,ServerStageContext context
			,String tablespaceId)
	{
		this.id     = id;
		this.stageName = stageName;
		this.stage  = stage;
		this.context = context;
		this.tablespaceId  = tablespaceId;
		// Every input port must be a ServerPort and every output port a ServerOutputPort, or these
		// casts fail while the runner is being constructed.
		updatePorts();
	}


	public void setBlocked(boolean flag)
	{
		blocked = flag;
	}

	public boolean isBlocked()
	{
		return blocked;
	}

    public boolean isStarted()
    {
        return started;
    }

    public boolean isRunning()
	{
		return runningThread != null;
	}

	public Dataflow getDataflow()
	{
		return dataflow;
	}

	private void updatePorts()
	{
		for (int x=0;x<context.getNumberInputPorts();x++)
		{
            ((ServerPort)context.getInputPort(x)).setStage(this);
		}
		for (int x=0;x<context.getNumberOutputPorts();x++)
		{
            ((ServerOutputPort)context.getOutputPort(x)).setStage(this);
		}
	}

	public Object getId()
	{
		return id;
	}

	public String getStageName()
	{
		return stageName;
	}

	public String getTablespaceId()
	{
		return tablespaceId;
	}

	public ServerStageContext getContext()
	{
		return context;
	}

	public Stage getStage()
	{
		return stage;
	}

	/**
	 * Must run before start, which does nothing while dataflow is null. Also resets started,
	 * blocked and the input port countdown for a new run.
	 */
	public void initialize(DataflowImpl dataflow)
    {
        assert dataflow != null : "dataflow cannot be null";
        this.dataflow = dataflow;
        context.initialize();
		portCount = context.getNumberInputPorts();
        started = false;
		blocked = false;
    }

    private void handleException(Throwable e)
    {
		// Exceptions for which ThrowableUtil resolves an AbortedException are dropped. All others
		// go to the context, which forwards them to the dataflow.
		AbortedException ae = ThrowableUtil.resolveException(e, AbortedException.class);
		if (ae == null){
			context.exceptionThrown(e);
		}
    }

    /**
     * started is set only after dataflow.startStage returns, so if startStage throws, a later
     * start call tries again.
     */
    public synchronized void start()
    {
        if (!started && dataflow != null)
        {
			blocked = false;
            dataflow.startStage(this);
            started = true;
        }
    }

    public Object call()
	{
		runningThread = Thread.currentThread();
		// The log name pushed here is popped in the innermost finally, so the logger stack stays
		// balanced on every exit path.
		String logName = context.get("g1server.logName");
		Slf4JLoggerStack.push(logName);
		// The caller's class loader is saved so it can be restored on the worker thread after the
		// stage runs.
		ClassLoader myCL = Thread.currentThread().getContextClassLoader();
		try
		{
            // getStatistics() is used here and again in the final cleanup, so the context must
            // already hold a statistics monitor.
            context.getStatistics().setOptions(context.getOptions());
            // Set context class loader to one configured for the stage
			ClassLoader stageCL = context.getStageClassLoader();
			context.startMonitor();
			if (stageCL != null)
                runningThread.setContextClassLoader(stageCL);
			// Bind the stage's run mode to the currently running thread
			RunMode.bind(context.getRunMode());

			stage.execute(context);
		}
		catch (AbortedException ignored)
		{
        }
		catch (Throwable e)
		{
			handleException(e);
		}
		finally
		{
			// The nested try makes sure that clearing blocked and runningThread, finishing
			// statistics, and popping the log name still happen if stopping the monitor, closing
			// outputs, or stopStage throws.
			try
			{
				context.stopMonitor();
				RunMode.unbind();
				runningThread.setContextClassLoader(myCL);
				try{
					// A failure while closing outputs is reported but does not stop the feature
					// token check-in or stopStage.
					getContext().closeOutputs();
				}catch(Exception e){
					handleException(e);
				}
				FeatureTokens.checkin();
				dataflow.stopStage(this);
			}
			finally
			{
				blocked = false;
				runningThread = null;
				context.getStatistics().finish();
				Slf4JLoggerStack.pop();
			}
		}
		return null;
	}

	/**
	 * For a stage that has not been started, counts down its input ports and
	 * closes its outputs and stops it once the last one has been closed.
	 */
	public synchronized void closeOutputs()
    {
        if (!started)
        {
            if (log.isTraceEnabled())
                log.trace("Stopping non-started stage: " + this);
            // With two input ports, the first call leaves 1 and the second reaches 0, which closes
            // the outputs and stops the stage. Further calls go negative and do nothing. With zero
            // input ports the count starts at 0, so the first call goes to -1 and this branch
            // never runs.
            if (--portCount == 0)
            {
				context.closeOutputs();
				dataflow.stopStage(this);
            }
        }
    }

    /**
     * Besides setting the flag, interrupts the worker thread if there is one. canceling below only
     * sets the flag.
     */
    public synchronized void cancel()
    {
        context.setCancelled(true);
		if (runningThread != null) runningThread.interrupt();
	}

	public synchronized void canceling()
	{
		context.setCancelled(true);
	}

	public void dumpStack(PrintWriter writer)
	{
		// The header shows the stage name and label. It is followed by the worker thread's current
		// frames, or by a note when no thread is running.
		writer.println("-------------- "+stageName + "-" + context.get("StageLabel") + " ------------------");
		if (runningThread == null)
			writer.println("No running thread");
		else
		{
			for (StackTraceElement element : runningThread.getStackTrace())
			{
				writer.println(element.getClassName()+"."+element.getMethodName()
							   + "(" + element.getFileName()+":"+element.getLineNumber()+")");
			}
		}

	}

	@Override
	public String toString()
	{
		return "StageRunner{" +
			   "stage=" + stage +
			   ", id=" + id +
				", tablespaceId=" + tablespaceId +
			   ", stageName='" + stageName + '\'' +
			   '}';
	}
}
