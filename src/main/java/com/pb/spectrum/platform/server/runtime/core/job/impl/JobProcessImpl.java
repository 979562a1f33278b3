/*
 * Runs a DataflowProcess as a batch job and keeps a job-level state, publishing a
 * JobStateChangeEvent through the dispatcher each time that state changes. The constructor gives
 * the dataflow a pause gate, which pause and resume later close and open. run drives the dataflow,
 * maps its final state onto the job state and may run a reporting step, while pause, resume,
 * cancel and fail can arrive from other threads. Once the state is dead, setState ignores every
 * later change, so the first terminal state sticks. setDataflowOptions and setReportingProcess
 * supply values that run reads, so they must be called before it starts.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause.PausePortDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause.PauseThreadGate;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.job.impl.reporting.ReportingProcess;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of a job process. This is a runnable which executes
 * in its own thread but the major work is delegated to a DataflowProcess.
 * 
 */
@SecuredRunnable
class JobProcessImpl implements JobProcess {


	private static final Logger logger = LoggerFactory
			.getLogger(JobProcess.class);

	private DataflowProcess process;
	private String jobId;
	private Map<String, String> dataflowOptions;
	
	/**
	 * Volatile so getState sees writes made under the monitor by other threads without locking;
	 * every job starts READY.
	 */
	private volatile JobProcessState state = JobProcessState.READY;
	private ProductEventRuntimePublisher dispatcher;
	private PauseThreadGate pauseGate;

	private ReportingProcess reportingProcess;

	/**
	 * Creates a process and adds the pause feature to the dataflow process.
	 * 
	 * @param dataflowProcess
	 * @throws Exception
	 */
	JobProcessImpl(String jobId, DataflowProcess dataflowProcess,
			ProductEventRuntimePublisher dispatcher) throws Exception {
		super();

		this.jobId = jobId;
		this.process = dataflowProcess;
		this.dispatcher = dispatcher;

		// The same gate instance is handed to the port decorator below, which is how closing it in
		// pause reaches the running dataflow.
		this.pauseGate = new PauseThreadGate();

		// add pause feature to the dataflow process
		PausePortDecorator decorator = new PausePortDecorator(pauseGate);
		dataflowProcess.accept(decorator);

	}

	void setDataflowOptions(Map<String, String> options) {
		// Copies into a fresh map so later edits to the caller's map do not reach run; a null
		// argument leaves an empty map instead of null.
		this.dataflowOptions = new HashMap<String, String>();
		if (options != null) {
			this.dataflowOptions.putAll(options);
		}
	}

	public String getProcessId() {
		return process.getProcessId();
	}

	public String getJobId() {
		return jobId;
	}

	public JobProcessState getState() {
		return state;
	}

	public DataflowProcess getProcess() {
		return process;
	}
	
	@Override
	public void addComment(String comment) {
		if (comment != null) {
			this.process.addComment(comment);
		}
	}

	private void addComments(List<String> comments) {
		if (comments != null) {
			comments.forEach(this::addComment);
		}
	}

	@Override
	public List<String> getComments() {
		return process.getComments();
	}

	@Override
	public void accept(StageContextVisitor visitor) throws Exception {
		this.process.accept(visitor);
	}

	void setReportingProcess(ReportingProcess reportingProcess) {
		this.reportingProcess = reportingProcess;
	}

	@Override
	public void run() {
		if (getState().isDead()) {
			return; // cancelled or failed before its thread started
		}

		Monitor monitor = MonitorFactory.start("JobProcess"); 
		try {

			setState(JobProcessState.RUNNING);
			process.run(RunMode.BATCH, dataflowOptions);
			// Only FAILED and CANCELLED from the dataflow are mapped directly; any other final
			// state counts as success and goes on to reporting if one is set.
			if (process.getState().equals(DataflowProcessState.FAILED)) {
				setState(JobProcessState.FAILED);
			} else if (process.getState().equals(DataflowProcessState.CANCELLED)) {
				setState(JobProcessState.CANCELLED);
			} else if (reportingProcess != null){
				setState(JobProcessState.REPORTING);
				try {
					reportingProcess.call();
				}
				catch(Exception e) {
					// A reporting error does not fail the job; it is only appended to the
					// dataflow's comment list, without firing an event.
					this.process.getComments().add("Reporting Error: " + e.getMessage());
				}
			}

			// Reached after every branch above, but after FAILED or CANCELLED the state is already
			// dead, so this call is ignored. For example, a dataflow ending FAILED gives READY,
			// RUNNING, FAILED, and SUCCEEDED is dropped.
			setState(JobProcessState.SUCCEEDED);
		} catch (RuntimeException e) {
			logger.debug("Job Error", e);
			setState(JobProcessState.FAILED);
		}
		finally {
			monitor.stop();
		}
	}


	@Override
	public void pause() {
		logger.trace("Pausing {}", jobId);
		// Pausing twice is harmless; any state other than PAUSED or RUNNING throws.
		if (this.getState().equals(JobProcessState.PAUSED)) {
			return;
		} else if (this.getState().equals(JobProcessState.RUNNING)) {

			// Holding the monitor makes the state change and gate closing one step with respect to
			// cancel and fail, and is required for notify.
			synchronized (this) {
				setState(JobProcessState.PAUSED);
				pauseGate.close();
				notify(); // notify to break out of a possibly sleep state
			}
			return;
		}
		throw new IllegalStateException("state="
				+ this.getState()
				+ ": can pause a dataflow only if it is "
				+ JobProcessState.PAUSED + " or "
				+ JobProcessState.RUNNING);
	}

	@Override
	public void resume() {
		logger.trace("Resuming {}", getProcessId());
		// Resuming a running job is a no-op; resuming from any state but PAUSED throws.
		if (this.getState().equals(JobProcessState.RUNNING)) {
			return;
		} else if (this.getState().equals(JobProcessState.PAUSED)) {
			synchronized (this) {
				setState(JobProcessState.RUNNING);
				pauseGate.open();
				notify(); // notify to break out of a possibly sleep state
			}
			return;
		}
		throw new IllegalStateException("state="
				+ this.getState()
				+ ": can resume a dataflow only if it is "
				+ JobProcessState.RUNNING + " or " + JobProcessState.PAUSED);
	}

	public void cancel(String comment) throws Exception {
		logger.trace("Canceling {}", jobId);
		// Unlike fail, cancelling an already dead job does nothing and does not throw.
		if (!getState().isDead()) {
			synchronized (this) {
				addComment(comment);
				this.process.cancel(comment);
				setState(JobProcessState.CANCELLED);
				notify(); // notify to break out of a possibly sleep state
			}
		}
        logger.debug("Cancelling dataflow process with state: {}", getState());

	}

	@Override
	public void fail(String comment) throws Exception {
		logger.trace("Failing {}", getProcessId());
		// A second fail is ignored, but failing a job that was cancelled or succeeded throws.
		if (getState().equals(JobProcessState.FAILED)) {
			return;
		} else if (!getState().isDead()) {
			synchronized (this) {
				addComment(comment);
				this.process.fail(comment);
				setState(JobProcessState.FAILED);
				notify(); // notify to break out of a possibly sleep state
			}
			return;
		}
		throw new IllegalStateException("state="
				+ this.getState()
				+ ": can fail a dataflow only if it is "
				+ DataflowProcessState.RUNNING);
	}

	public void registerListener(EventListener listener, Class eventClass) {
		dispatcher.registerListener(listener, eventClass);
	}

	/**
	 * Setting the state via 'setState' rather than rescheduling state events
	 * directly is a hook for looking at and publishing current state.
	 * 
	 * @param state
	 */
	private void setState(JobProcessState state) {
		setState(state, (String) null);
	}

	private void setState(JobProcessState state, String comment) {
		// A null comment becomes a one-element list holding null, which addComment skips.
		setState(state, Collections.singletonList(comment));
	}

	private synchronized void setState(JobProcessState state, List<String> comments) {

		// Dead states are final, so every state change and comment after one is discarded here.
		if (!this.state.isDead()) {
			boolean stateChanged = !this.state.equals(state);
			// Marks only the first READY to RUNNING move as the start event; RUNNING after PAUSED
			// is not one.
			boolean startEvent = this.state.equals(JobProcessState.READY) && state.equals(JobProcessState.RUNNING);

			this.state = state;
			addComments(comments);

			if (stateChanged) {
				fireStateChangeEvent(startEvent);
			}
		}
	}


	private void fireStateChangeEvent(boolean startEvent) {

		// The event carries the new state together with the dataflow's comments as they stand when
		// it fires.
		JobStateChangeEvent event = new JobStateChangeEvent(this, startEvent, state, getComments());
		dispatcher.fireEvent(event);
	}


}
