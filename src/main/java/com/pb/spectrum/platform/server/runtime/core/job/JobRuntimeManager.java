package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;

import java.util.List;

/**
 * The JobRuntimeManager interface manages the lifecycle for submitting, 
 * running and completing dataflows in the jobs runtime environment. 
 * <p>
 * Implementors should be aware that the two primary operations 
 * on a Job: submission and execution are decoupled. Submission can be 
 * considered a preparation operation, that prepares the job and 
 * resources for the execution to occur.
 */
public interface JobRuntimeManager extends JobRuntimeProvider, JobRuntimePublisher {
    
    /**
     * Cancel a job by setting it to the cancelled status. If the job 
     * status record exists for the supplied jobId it will be updated 
     * to the supplied comment. 
     * <p>
     * The request to cancel a job may not succeeded if: <br/>
     * <ul>
     * <li>job has already been cancelled</li>
     * <li>job has finished running to completion</li>
     * <li>job status record doesn't exit in the JobTransactionProvider storage
     * </ul>
     * 
     * 
     * @param jobId Id of the job to cancel
     * @param comment Comment to be added to the job status
     * @param user Username of the person cancelling the job
     */
    public void cancelJob(String jobId,String comment, String user);
    
    /**
     * Create a process for executing a dataflow as a job. This method creates 
     * a JobId for the job and creates the JobProcess (DataflowProcess) object 
     * in an unstarted state that can be executed. 
     * <p>
     * This methods will create the job record in JobTransactionProvider storage 
     * that also includes the initial job status comment, set to 'job submitted'
     * and 'submitted by <username>'.   
     * 
     * 
     * @param name Name of the dataflow to execute
     * @param options All remaining options, including location and location schemas
     * @return JobProcess that can be executed by calling the 'run' method.
     * @throws JobRuntimeException
     */
    public JobProcessHolder createJobProcess(String name,  JobOptions options) throws JobRuntimeException, ValidationException;
    
    
    /**
     * Set the process flow, the runnable dataflow process to run a job. The JobProcess
     * will contain a DataflowProcess implementation, that contains a ProcessFlow.
     * 
     * @param jobId the unique job identifier
     * @param dataflowName the version of the dataflow to execute
     * @throws JobRuntimeException
     */
    public void setProcessFlow(String jobId, String dataflowName) throws JobRuntimeException;
        
    /**
     * Block until a job that was previously created with the 'createJobProcess' 
     * method has finished. When calling this method the caller is responsible for 
     * calling run on the JobProcess (DataflowProcess).
     * 
     * @param jobId Unique id that identifies the job process
     * @param waitTime Time to wait for completion of the dataflow
     * @param waitCheckTime Units to check for result
     * @return True if the job finished and False if wait time expires
     * @throws ValidationException
     * @throws JobRuntimeException
     */
    public boolean waitForJob(String jobId, long waitTime, long waitCheckTime) throws ValidationException, JobRuntimeException;
    
    /**
     * Get the streams previous capture during execution of the job. The job needs to 
     * have been run before this method can be called. This request is not valid 
     * it called before the job was run.
     * <p>
     * <b>Note:</b> The JobProcess (DataflowProcess) must use the JavaScriptVisitor tap 
     * to capture the output DataMap records.
     * 
     * @param jobId Unique identifier for the job
     * @return locations of the streams captured for the job
     */
    public List<StageStreamLocation> getJobStreams(String jobId);
    
    
    /**
     * This method prepares the job to be executed in the runtime environment. If the dataflow 
     * with the given name or domain model properties is invalid for any reason a ValidationException 
     * will be thrown and a job for the given name will not be submitted.
     * 
     * @param name Name of the dataflow to execute
     * @param options All remaining options, including location and location schemas
     * @return Job submission information
     * @throws ValidationException Validation errors from the dataflow execution process
     * @throws JobRuntimeException On parsing error or the case when a job has been submitted for the same name.
     */
    public JobSubmitInfo submitJob(String name,  JobOptions options) throws ValidationException, JobRuntimeException;
    
}
