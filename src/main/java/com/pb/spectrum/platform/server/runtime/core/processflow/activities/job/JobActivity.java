/*
 * Wraps one job definition as a process flow activity. setup builds job options from the settings'
 * dataflow options and from the input and output locations that already have a URL. It then has
 * the job runtime manager create a job process holder and fills each location that lacks one with
 * the URL found in that job process. execute needs a holder from setup, registers the job's file
 * resources with the context's client file handler, links the job to the process flow transaction,
 * runs the job process and turns its final state into a return code. Because execute clears the
 * holder, setup must precede every execute; stop cancels the job and waits while setup is in
 * progress.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.activities.job;

import com.g1.dcg.activity.ActivityContext;
import com.g1.dcg.activity.ActivityException;
import com.g1.dcg.activity.ActivityLocation;
import com.g1.dcg.activity.ActivityTemplate;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcessHolder;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ClientFileHandler;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.TransactionStatus;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JobActivity is a representation of a Job that needs to be executed.
 */
public class JobActivity implements ActivityTemplate
{
	private static final Logger logger = LoggerFactory.getLogger(JobActivity.class);

	/**
	 * String constant name for this class
	 */
	public static final String TYPE = "com.g1.dcg.server.processflow.activities.job.JobActivity";

	/**
	 * Used only in error and status messages.
	 */
	private String label;
	private String jobDefinitionId;

	private JobRuntimeManager jobRuntimeManager;
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    private JobTransactionProvider jobTransactionProvider;
	/**
	 * Set by setup and cleared in execute's finally block; stop and execute both depend on whether
	 * it is null.
	 */
	private JobProcessHolder jobProcessHolder;
	private ActivityLocation[] inputs;
	private ActivityLocation[] outputs;
    private JobActivitySettings settings;
	/**
	 * True only while setup runs, so that stop called from another thread can wait for the holder
	 * to appear.
	 */
	private boolean initializing;

    public JobActivity(String jobDefinitionId, JobRuntimeManager jobRuntimeManager) {
        this.jobDefinitionId = jobDefinitionId;
        this.jobRuntimeManager = jobRuntimeManager;
    }

    /**
     * @param label
     *            the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

	public void setSettings(JobActivitySettings settings) {
		this.settings = settings;
	}

	public ActivityLocation[] getInputs() {
		return inputs;
	}

	public void setInputs(ActivityLocation[] inputs) {
		this.inputs = inputs;
	}

	public ActivityLocation[] getOutputs() {
		return outputs;
	}

	public void setOutputs(ActivityLocation[] outputs) {
		this.outputs = outputs;
	}

    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }
    public void setJobTransactionProvider(JobTransactionProvider provider)
    {
        this.jobTransactionProvider = provider;
    }

	@Override
	public void setup() throws ValidationException
	{
        logger.trace("Beginning setup of activity {}", jobDefinitionId);

        // Set before any work so a concurrent stop waits instead of returning with nothing to
        // cancel.
        initializing = true;

		ValidationResults results = new ValidationResults();
		try
        {
			// Order matters: options carry only locations that already have a URL, the holder must
			// exist before updateLocations reads its job process, and missing locations are then
			// resolved from that process.
			JobOptions jobOptions = createJobOptions();
			updateJobHolder(jobOptions);
			updateLocations(results, inputs);
			updateLocations(results, outputs);
		}
        catch (com.pb.spectrum.platform.server.common.validation.ValidationException e) {
			// Replaces the results with the platform validation errors, so the caller sees them as
			// stage validation errors.
			results.setErrors( e.getResults().getErrors().toArray(new String[0]));
		}
        catch (JobRuntimeException e) {
			// The runtime exception's own message is not passed on, only this fixed text.
			results.setErrors(new String[]{"Error occurred while retrieving the job from the system for setup."});
		}finally {
		    // Cleared in finally, so a waiting stop ends its retries even when setup fails.
		    initializing = false;
        }

		logger.debug("Finished setup of activity {}", jobDefinitionId);

		// Thrown only after both location arrays are processed, so errors from inputs and outputs
		// are reported together.
		if (!results.isSuccess())
        {
			throw new ValidationException(results);
		}
	}

	/**
	 * Creates the job process holder for the given job options.
     */
	private void updateJobHolder(JobOptions jobOptions)
			throws JobRuntimeException, com.pb.spectrum.platform.server.common.validation.ValidationException {
		jobProcessHolder =  jobRuntimeManager.createJobProcess(jobDefinitionId, jobOptions);
	}

	private JobOptions createJobOptions() throws ValidationException {
		JobOptions jobOptions = new JobOptions();

		List<ActivityLocation> locationList = new ArrayList<>();
		if (inputs != null) {
			locationList.addAll(Arrays.asList(inputs));
		}
		if (outputs != null) {
			locationList.addAll(Arrays.asList(outputs));
		}

		if (settings != null && settings.getOptions() != null) {
			for (String key : settings.getOptions().keySet()) {
				// Each option key from the settings is copied unchanged as a dataflow option.
				jobOptions.setDataflowOption(key, settings.getOptions().get(key));
			}
		}

		ValidationResults results = new ValidationResults();
		for (ActivityLocation loc : locationList) {
			// Only locations that already have a value are passed on; any value that is not a
			// StreamDataSourceLocation raises ClassCastException, which setup does not catch.
			if (loc.getLocation() != null) {
				StreamDataSourceLocation activityLocation =
						(StreamDataSourceLocation) loc.getLocation();
                StreamLocation streamLocation = new StreamLocation();
                streamLocation.setUrl(activityLocation.getUrl());
				// Keyed by the activity location's name, with only the URL string copied into a
				// new StreamLocation.
				jobOptions.addLocation(loc.getName(), streamLocation);
			}
		}

		if (!results.isSuccess()) {
			throw new ValidationException(results);
		}
		return jobOptions;
	}

	/**
	 * Updates the location of data references for the current job.
	 * @param results
	 * @param locations
     */
	private void updateLocations(ValidationResults results, ActivityLocation[] locations) {
		// A null array is skipped, so an activity without inputs or outputs adds no errors.
		if (locations != null)
        {
			// Fetched once and reused for every location in the array.
			JobProcess jobProcess = jobProcessHolder.getProcess();
			for(ActivityLocation loc : locations)
            {
				try
                {
					// Locations that already had a value were passed through the job options and
					// are left alone here.
					if (loc.getLocation() == null)
                    {

						// This exception is caught below and recorded as an error string, so the
						// loop goes on with the next location.
						if (!(loc instanceof ConcreteActivityLocation))
                        {
							throw new IllegalStateException(
									"Cannot have ActivityLocation of type " + loc.getClass() + " with null location");
						}
						ConcreteActivityLocation cal = (ConcreteActivityLocation) loc;
						// The visitor walks the job process looking for the named location and
						// leaves its URL null when no match is found.
						JobLocationVisitor visitor = new JobLocationVisitor(loc.getName());
						jobProcess.accept(visitor);
						URL jobUrl = visitor.getURL();

						if (jobUrl == null) {
							results.addError(
									"No physical location found for activity [" + label + "]  location [" + loc.getName() + "]");
						}
                        else
                        {
							StreamDataSourceLocation newLoc = new StreamDataSourceLocation();
							newLoc.setUrl(jobUrl.toString());
							// The activity location now holds the physical URL from the job.
							cal.setLocation(newLoc);
						}
					}
				}
                catch (Exception e)
                {
					// Any failure for one location becomes an error entry and does not stop the
					// others.
					results.addError(e.toString());
				}
			}
		}
	}

	@Override
	public long execute(ActivityContext ctx) throws ActivityException
    {
		logger.debug("Starting execute() for {}", jobDefinitionId);
        // Null before setup and after any earlier execute, because the finally block below clears
        // it.
        if (jobProcessHolder == null)
        {
            throw new IllegalStateException("Setup has not been called on activity");
        }

        // Decides the cleanup path: once true, a failure cancels the running job; before that,
        // only the job status is set to cancelled.
        boolean jobStarted = false;

		try
        {
            // Check for file resources and pass along to client system if needed
            Collection<FileResource> fileResources = jobProcessHolder.getJobInfo().getFileResources();
            // The handler is looked up only when the job has at least one file resource.
            if (fileResources != null && fileResources.size() > 0 )
            {
                ClientFileHandler clientFileHandler = (ClientFileHandler) ctx.getInterface(ClientFileHandler.class);
                clientFileHandler.registerFileResources(fileResources);
            }

            // get status before starting job
            JobStatus jobStatus = jobProcessHolder.getJobStatus();

            // Linking is skipped when the context has no transaction status or no provider was
            // set.
            TransactionStatus tStatus = (TransactionStatus) ctx.getInterface(TransactionStatus.class);
            if (tStatus != null && processFlowTransactionProvider != null) {
                // Ties the job id to the flow id, then records the job status id under the flow
                // and activity ids.
                jobRuntimeManager.setProcessFlow(jobProcessHolder.getJobInfo().getJobId(), tStatus.getProcessFlowId());
                processFlowTransactionProvider.addJobActivityStatus(tStatus.getProcessFlowId(), tStatus.getActivityId(), jobStatus.getId());
            }

            JobProcess jobProcess = jobProcessHolder.getProcess();
            // Adds the logged-in user's name to the process context under the key CurrentUser.
            jobProcess.getProcess().addContextValue("CurrentUser", SecurityHelper.getInstance().getLoggedInUsername());
            // Set before run, so any exception thrown by run leads to stop rather than a status
            // update.
            jobStarted = true;
            jobProcess.run();

			long returnCode = 0;
			// The state is read after run returns: FAILED gives 1, CANCELLED gives -1, and any
			// other state gives 0.
			if (JobProcessState.FAILED.equals(jobProcess.getState())) {
				returnCode = 1;
			} else if (JobProcessState.CANCELLED.equals(jobProcess.getState())) {
				returnCode = -1;
			}

            logger.debug("Completed execute() for {}", jobDefinitionId);
			return returnCode;
		}
        catch (Exception e)
        {
            logger.debug("Exception occurred for {}", jobDefinitionId);
            logger.debug("Exception", e);
            if (jobStarted)
            {
                // The holder is still set here, since finally has not run yet, so stop reaches the
                // cancel branch.
                stop();
            }
            else if (jobProcessHolder != null)
            {
                try
                {
                    // The job never ran, so its status is set to CANCELLED with a message naming
                    // this activity's label.
                    jobTransactionProvider.updateJobStatus(jobProcessHolder.getJobInfo().getJobId(),
                            JobProcessState.CANCELLED, Collections.singletonList("Cancelled through process flow activity " + label));
                }
                catch (JobTransactionException e1)
                {
                    // A failed status update is thrown in place of the original exception.
                    throw new ActivityException(e1);
                }
            }
            throw new ActivityException(e);
		} finally {
			// Cleared on success and on failure, so a later stop does nothing unless setup is
			// running again.
			jobProcessHolder = null;
		}
	}

	@Override
	public void stop() throws ActivityException
    {
        try
        {
            if (jobProcessHolder != null)
            {
                // Cancels through the runtime manager using the process id and job id of the
                // current holder.
                logger.debug("Attempting stop of {}.{}", jobDefinitionId, jobProcessHolder.getProcess().getProcessId());
                String processId = jobProcessHolder.getProcess().getProcessId();
                jobRuntimeManager.cancelJob(processId, jobProcessHolder.getProcess().getJobId());
                logger.debug("Stopped {}", jobDefinitionId);
            }
            else if (initializing)
            {
                // setup still in progress; wait for it and retry
                Thread.sleep(1000);
                // Sleeps one second and tries again, repeating until setup clears the flag; if
                // setup failed and left no holder, the retry does nothing.
                stop();
            }
        }
        catch (Exception e)
        {
            // Any failure, including an interrupt during the sleep, is wrapped in
            // ActivityException.
            throw new ActivityException(e);
        }
	}

	@Override
	public void teardown()
    {
	}
}
