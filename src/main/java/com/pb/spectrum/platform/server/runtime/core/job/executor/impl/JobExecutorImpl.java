/*
 * Implements the product job executor by adapting its map-based requests to the job runtime. It
 * starts jobs by name or from dataflow XML and cancels them through the runtime manager, and it
 * reads or deletes stored job status through the transaction provider. The collaborators arrive
 * through setters and must be set before any operation runs. Operations catch failures, log the
 * exception at debug level and rethrow them as ProductJobExecutorException, which carries only the
 * original message.
 */
package com.pb.spectrum.platform.server.runtime.core.job.executor.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutorException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobExecutorImpl implements ProductJobExecutor {
    private static final Log log = LogFactory.getLog(JobExecutorImpl.class);
    private JobRuntimeManager      jobRuntimeManager;
    private JobTransactionProvider jobTransactionProvider;
    private DataflowConfigurationProvider dataflowConfigurationProvider;
    private String agentIdentifier;

    public void setJobRuntimeManager(JobRuntimeManager jobRuntimeManager) {
        this.jobRuntimeManager = jobRuntimeManager;
    }
    
    public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
        this.jobTransactionProvider = jobTransactionProvider;
    }
    
    public void setDataflowConfigurationProvider(DataflowConfigurationProvider dataflowConfigurationProvider) {
        this.dataflowConfigurationProvider = dataflowConfigurationProvider;
    }
    
    public void setAgentIdentifier(String agentIdentifier) {
        this.agentIdentifier = agentIdentifier;
    }
    
    /**
     * Submits a job the runtime knows by name and returns the job id from the submit info; a
     * rejected location, such as one starting with esclient, surfaces here as
     * ProductJobExecutorException.
     */
    public String startJob(String jobName, Map<String, String> dataflowOptions, Map<String, String> locationMap,
            Map<String, String> locationSchemaMap) throws ProductJobExecutorException {
        try {
            JobOptions options = getJobOptions(dataflowOptions, locationMap, locationSchemaMap);
            JobSubmitInfo jobSubmitInfo = jobRuntimeManager.submitJob(jobName, options);
            return jobSubmitInfo.getJobId();
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug(e);
            throw new ProductJobExecutorException(e.getMessage());
        }
    }

    public String startJob(String jobName, String jobContext, Map<String, String> dataflowOptions,
            Map<String, String> locationMap, Map<String, String> locationSchemaMap) throws ProductJobExecutorException {
        try {
            JobOptions options = getJobOptions(dataflowOptions, locationMap, locationSchemaMap);
            // jobContext is dataflow XML, encoded as UTF-8 bytes before it is parsed; a null
            // jobContext throws, and that exception is wrapped like any other failure.
            DataflowVersionDefinition job = dataflowConfigurationProvider.parseDataflowXML(jobContext.getBytes(
                    StandardCharsets.UTF_8));
            // A null jobName keeps the name from the XML, and any other value replaces it.
            if (jobName != null){
            	job.setName(jobName);
            }
            JobSubmitInfo jobSubmitInfo = jobRuntimeManager.submitJobDataflow(job, options, true);
            return jobSubmitInfo.getJobId();
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug(e);
            throw new ProductJobExecutorException(e.getMessage());
        }
    }

    /**
     * Returns null, rather than throwing, when no stored status exists for jobId; otherwise each
     * status field is copied into a new ProductJobExecutionStatus.
     */
    public ProductJobExecutionStatus getExecutionState(String jobId) throws ProductJobExecutorException {
        try {
            JobStatus jobStatus = jobTransactionProvider.getJob(jobId);
            if (jobStatus == null) {
                return null;
            } else {
                ProductJobExecutionStatus status = new ProductJobExecutionStatus();
                status.setComments(jobStatus.getComments());
                status.setFinished(jobStatus.getFinished());
                // The status's num value becomes the job history id.
                status.setJobHistoryId(jobStatus.getNum());
                status.setJobName(jobStatus.getName());
                status.setJobId(jobStatus.getId());
                status.setRecordsFailed(jobStatus.getRecordsFailed());
                status.setRecordsMalformed(jobStatus.getRecordsMalformed());
                status.setRecordsProcessed(jobStatus.getRecordsProcessed());
                status.setRecordsSucceeded(jobStatus.getRecordsSucceeded());
                status.setStarted(jobStatus.getStarted());
                status.setStatus(jobStatus.getStatus());
                status.setUserName(jobStatus.getUser());
                return status;
            }
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug(e);
            throw new ProductJobExecutorException(e.getMessage());
        }
    }

    public void cancelJob(String jobId, String comment) throws ProductJobExecutorException {
        try {
            // The default comment names the logged-in user, for example "Cancelled by admin"; a
            // non-empty caller comment replaces it, while a null or empty comment keeps the
            // default.
            String s = "Cancelled by " + SecurityHelper.getInstance().getLoggedInUsername();
            if (comment != null && comment.length() != 0) {
                s = comment;
            }
            jobRuntimeManager.cancelJob(jobId, s);
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug(e);
            throw new ProductJobExecutorException(e.getMessage());
        }
    }

    /**
     * Unlike getExecutionState, this method treats a missing status as an error and throws.
     */
    public boolean isComplete(String jobId) throws ProductJobExecutorException {
        try {
            JobStatus jobStatus = jobTransactionProvider.getJob(jobId);
            if (jobStatus == null) {
                throw new Exception("Cannot find job status.");
            }
            // Only the exact, case-sensitive strings "running" and "paused" count as incomplete,
            // so any other status, including one the code does not recognise, returns true.
            if ("running".equals(jobStatus.getStatus()) || "paused".equals(jobStatus.getStatus())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug(e);
            throw new ProductJobExecutorException(e.getMessage());
        }
    }

    /**
     * Only JobTransactionException is wrapped here; unchecked exceptions propagate unchanged.
     */
    public void deleteExecutionState(String jobId) throws ProductJobExecutorException {
        try {
            jobTransactionProvider.removeJob(jobId);
        } catch (JobTransactionException e) {
            if (log.isDebugEnabled())
                log.debug(e);
            throw new ProductJobExecutorException(e.getMessage());
        }
    }
    
    /**
     * Builds JobOptions from the three maps. Dataflow options pass through as given, possibly
     * null, and each stage-to-URL entry becomes a StreamLocation keyed by stage name; a null or
     * empty location map adds nothing.
     */
    private JobOptions getJobOptions(Map<String, String> dataflowOptions, Map<String, String> locationMap,
            Map<String, String> locationSchemaMap) throws Exception {
        JobOptions options = new JobOptions();
        options.setDataflowOptions(dataflowOptions);

        if (locationMap != null && !locationMap.isEmpty()) {
            Iterator<String> iterator = locationMap.keySet().iterator();
            while (iterator.hasNext()) {
                String stageName = iterator.next();
                StreamLocation location = new StreamLocation();
                String url = locationMap.get(stageName);
                // A URL starting with "esclient" aborts the whole build before the job is
                // submitted, even if some entries were already added; a null URL value throws
                // NullPointerException at this check.
                if (url.startsWith("esclient"))
                    throw new Exception("Unsupported location protocol esclient");
                location.setUrl(url);
                options.addLocation(stageName, location);
            }
        }

        // Schema locations follow the same rules as data locations, but they are added through
        // addLocationSchema and fail with their own message.
        if (locationSchemaMap != null && !locationSchemaMap.isEmpty()) {
            Iterator<String> iterator = locationSchemaMap.keySet().iterator();
            while (iterator.hasNext()) {
                String stageName = iterator.next();
                StreamLocation location = new StreamLocation();
                String url = locationSchemaMap.get(stageName);
                if (url.startsWith("esclient"))
                    throw new Exception("Unsupported location schema protocol esclient");
                location.setUrl(url);
                options.addLocationSchema(stageName, location);
            }
        }
        return options;
    }
}
