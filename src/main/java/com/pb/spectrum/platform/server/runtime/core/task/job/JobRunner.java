/*
 * Runs a JobTask for the scheduler. setTask stores or wraps the task; runTask then validates its
 * job options, submits the named job through JobRuntimeManager and waits on the returned job id.
 * Failures are never thrown: they are logged and collected in the inherited exceptions list. The
 * validator and runtime manager must be injected and setTask called before runTask, and
 * prototype() hands out fresh runners that share these collaborators.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.JobTask;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunner extends GeneralTaskRunner
{
    private static final Logger logger = LoggerFactory.getLogger(JobRunner.class);

    private final static String OBJECT_TYPE = "Task";
    
    private JobRuntimeManager jobRuntimeManager;
    private JobTask jobTask;
    private Validator validator;

    public void setValidator(Validator validator)
    {
        this.validator = validator;
    }

    public void setJobRuntimeManager(JobRuntimeManager jobRuntimeManager)
    {
        this.jobRuntimeManager = jobRuntimeManager;
    }

    public void setTask(GeneralTask task) throws ScheduleException
    {
        // A plain GeneralTask is wrapped in a new JobTask, so the rest of the runner can rely on a
        // job name and job options.
        if (task instanceof JobTask)
        {
            this.jobTask = (JobTask)task;
        }
        else
        {
            this.jobTask = new JobTask(task);
        }
    }

    public GeneralTask getTask()
    {
        return jobTask;
    }

    public GeneralTask.RunnableType getType()
    {
        return GeneralTask.RunnableType.JOB;
    }

    public void runTask()
    {
        try
        {
            String schedulerName = jobTask.getName();
            // A name like Monitor1|JOB yields Monitor1. Only a null name, or one made solely of
            // pipes for which split returns no elements, falls back to the job name.
            if (schedulerName != null && schedulerName.split("\\|").length > 0)
                schedulerName = schedulerName.split("\\|")[0];
            else
                schedulerName = jobTask.getJobName();
            doRunTask(schedulerName);
        }
        catch (Exception ex)
        {
            // Every exception, including validation and submission failures, ends here, so runTask
            // itself never throws; callers see failures only through the exceptions list.
            logger.error("Error running job.", ex);
            exceptions.add(ex);
        }
    }

    /**
     * Taking the name as a parameter lets the audit annotation's #name objectId refer to the
     * scheduler name chosen in runTask.
     */
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Execute", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE)
    private void doRunTask(String name) throws Exception
    {
        logger.debug("Running task {}", jobTask.getName());
        // Validation runs first, so an invalid task is never submitted; a failed result becomes a
        // TaskConfigurationException carrying the result text.
        validateJobOptions();
        submitJob();
    }

    private void validateJobOptions() throws TaskConfigurationException
    {
        ValidationResults results = validator.validate(jobTask);
        if (!results.isSuccess())
        {
            throw new TaskConfigurationException(results.toString());
        }
    }

    private void submitJob() throws ValidationException, JobRuntimeException
    {
        String jobName = jobTask.getJobName();
        JobOptions jobOptions = jobTask.getJobOptions();

        JobSubmitInfo info = jobRuntimeManager.submitJob(jobName, jobOptions);
        String jobId = info.getJobId();
        // The runner waits on the id just returned by submitJob, so doRunTask completes only after
        // waitForJob returns.
        jobRuntimeManager.waitForJob(jobId, 10000, 0);
    }
    
    @Override
    public GeneralTaskRunner prototype()
    {
        // The copy receives the collaborators but no task, so setTask must be called on it before
        // runTask, which reads jobTask directly.
        JobRunner runner = new JobRunner();
        
        runner.setSchedulerManager(schedulerManager);
        runner.setTaskProvider(taskProvider);
        runner.setJobFactory(jobFactory);
        runner.setJobRuntimeManager(jobRuntimeManager);
        runner.setValidator(validator);
        
        return runner;
    }
}
