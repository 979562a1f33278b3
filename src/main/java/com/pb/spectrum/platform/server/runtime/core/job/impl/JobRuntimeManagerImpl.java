/*
 * Turns a dataflow definition into a tracked, decorated job process and runs it on a thread pool.
 * Submissions either resolve an exposed definition by id or take one directly, write a "Started"
 * audit event, validate the definition, record the job through the transaction provider, assemble
 * a process with a builder carrying this job's decorators, and hand it to the executor. Running
 * processes report state changes back through handleEvent, which maintains the map that pause,
 * resume and cancel look up. start must run before any submission because it creates the executor,
 * and initialize clears stale jobs for this cluster node.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.CommonConfiguration;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.job.JobConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.LocalFilesNotSupportedException;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocationUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ClientStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcessHolder;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.MalformedRecordDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.JobInterfaceDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification.NotificationDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override.OverrideDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report.ReportEventDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource.ResourceBundleDecorator;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.w3c.dom.Element;

/**
 * Implementation of job management.
 * <p>
 * Creates a new job process for every submittal, runs it on a thread pool
 * and keeps track of the jobs that are currently running.
 */
public class JobRuntimeManagerImpl implements JobRuntimeManager, EventListener, Lifecycle  {
    /**
     * Uses the interface class as the logger name, so output appears under JobRuntimeManager
     * rather than this implementation.
     */
    private static final Logger logger = LoggerFactory.getLogger(JobRuntimeManager.class);

    /**
     * Passed to NamedThreadFactory when the executor is created in start.
     */
    private static final String JOB_THREAD_NAME = "Job";

    private DataflowConfigurationProvider dataflowConfigurationProvider;
    private DataflowRuntimeManager dataflowRuntimeManager;
    private JobTransactionProvider jobTransactionProvider;
    private JobConfigurationProvider jobConfigurationProvider;
    private ReportRuntimeManager reportRuntimeManager;
    private NotificationConfigurationProvider notificationConfigurationProvider;
    private ExposureConfigurationProvider exposureConfigurationProvider;
    private ProductEventManager productEventDispatcher;
    private ClusterNodeManager clusterNodeManager;
    /**
     * Null until start runs; executeJob submits to it directly, so a submission before start fails
     * with a NullPointerException.
     */
    private ExecutorService executor;
    private AuditLogger auditLogger;
    private StageRuntimeManager stageRuntimeManager;
    private ReportRunnerFactory reportRunnerFactory;
    private ReportConfigurationProvider reportConfigurationProvider;
    private CommonConfiguration configuration;
    private ClusterInfo clusterInfo;
    /**
     * When true the numeric job number is handed to the report decorator as a string; when false
     * that decorator receives null.
     */
    private boolean useNumberForId = true;

    // Running job processes keyed by job id
    private Map<String, JobProcess> runningJobsMap = Collections.synchronizedMap(new HashMap<String, JobProcess>());
	
    public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager) {
        this.dataflowRuntimeManager = dataflowRuntimeManager;
    }

    public void setDataflowConfigurationProvider(DataflowConfigurationProvider dataflowConfigurationProvider) {
        this.dataflowConfigurationProvider = dataflowConfigurationProvider;
    }

    public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
        this.jobTransactionProvider = jobTransactionProvider;
    }

    public void setJobConfigurationProvider(JobConfigurationProvider jobConfigurationProvider) {
        this.jobConfigurationProvider = jobConfigurationProvider;
    }

    public void setReportRuntimeManager(ReportRuntimeManager reportMgr){
    	this.reportRuntimeManager = reportMgr;
    }

    public void setNotificationConfigurationProvider(NotificationConfigurationProvider notificationConfigurationProvider){
    	this.notificationConfigurationProvider =notificationConfigurationProvider;
    }
    
    public void setExposureConfigurationProvider(ExposureConfigurationProvider exposureConfigurationProvider) {
        this.exposureConfigurationProvider = exposureConfigurationProvider;
    }

	public void setProductEventDispatcher(ProductEventManager productEventDispatcher) {
        this.productEventDispatcher = productEventDispatcher;
	}

    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    public void setClusterNodeManager(ClusterNodeManager clusterNodeManager) {
        this.clusterNodeManager = clusterNodeManager;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void setClusterInfo (ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }
    
    public void setReportRunnerFactory(ReportRunnerFactory reportRunnerFactory){
    	this.reportRunnerFactory = reportRunnerFactory;
    }

    public void setReportConfigurationProvider(ReportConfigurationProvider reportConfigurationProvider){
    	this.reportConfigurationProvider = reportConfigurationProvider;
    }
    
    public void setUseNumberForId(boolean useNumberForId) {
    	this.useNumberForId = useNumberForId;
    }
    
    public void setConfiguration(CommonConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void start() {
        // A cached pool creates a thread per task when no idle thread is free, so this pool itself
        // sets no limit on concurrent jobs.
        executor = Executors.newCachedThreadPool(new NamedThreadFactory(JOB_THREAD_NAME));
        logger.info("Started");
    }

    @Override
    public void stop() {
        logger.info("Stopped");
    }

    /**
     * Creates a new instance of a job execution process given the dataflow
     * definition id of an exposed job.
     * @param jobDefinitionId dataflow definition id of the job.
     * @param jobOptions
     *	   options such as notification or microflow override.
     * @return JobProcessHolder contains information about execution including {@link JobProcess}, {@link JobSubmitInfo} and {@link JobStatus}.
     * @throws JobRuntimeException
     * 	when there is a problem requesting the job execution process.
     * @throws ValidationException 
     *     if the job definition fails validation.
     */
    @Override
	public JobProcessHolder createJobProcess(String jobDefinitionId, JobOptions jobOptions)
			throws JobRuntimeException, ValidationException {
    	DataflowVersionDefinition jobDefinition;
		try {
			// Configuration errors and IllegalStateException are both reported as a missing or
			// unexposed job, so callers cannot tell the two apart.
			jobDefinition = (DataflowVersionDefinition) exposureConfigurationProvider.getExposedEntity(jobDefinitionId, EntityType.Dataflow);
		} catch (ExposureConfigurationException  | IllegalStateException e) {
			throw new JobRuntimeException("Job [" + jobDefinitionId + "] does not exist or is not exposed", e);
		}
		// The process is only built here, not submitted to the executor; the returned holder
		// leaves running it to the caller.
		return createJobProcessBuilder(jobDefinition, jobOptions, true);
	}

	@Override
	public void setProcessFlow(String jobId, String processFlowId) throws JobRuntimeException{
		try {
			// Links the job to a process flow in the transaction store; transaction failures
			// surface as JobRuntimeException.
			jobTransactionProvider.addProcessFlow(jobId, processFlowId);
		} catch (JobTransactionException e) {
			throw new JobRuntimeException(e);
		}
	}

    /**
     * Perform initialization to clean up stale jobs.
     */
    public void initialize() {
        try {
            // Only this node's id is passed, and a failure is logged rather than rethrown so
            // startup can continue.
            jobTransactionProvider.cleanupJobs(clusterNodeManager.getClusterNode().getId());            
        } catch (JobTransactionException e) {
            logger.error("Error during cleanup of jobs", e);
        }
    }

	public void deinitialize() {}
    
	@PreAuthorize("hasPermission(#jobDefinition.name, 'Platform.Job', 'EXECUTE')")
	private JobProcessHolder createJobProcessBuilder(DataflowVersionDefinition jobDefinition, JobOptions jobOptions, boolean isClientFileSupported) throws ValidationException {
        // Prefix for the generated name of a definition that has no name.
        String ANONYMOUS_JOB_DEFINITION_ID = "Job-";

        JobProcessHolder holder = null;
        // Validation runs before any job record is created, and its exception is thrown outside
        // the try below so it reaches the caller unwrapped.
        ValidationResults results = dataflowConfigurationProvider.validateDataflow(jobDefinition);
        if (!results.isSuccess()) {
            throw new ValidationException(results);
        }
		try {
			// The random UUID is the job id used as the key in the transaction store and in
			// runningJobsMap; the sequential number comes separately from createJob.
			String jobId = UUID.randomUUID().toString();
			String jobDefinitionId = jobDefinition.getName();
			// A null or empty name becomes "Job-" followed by the UUID, so the definition always
			// carries a name from here on.
			if (jobDefinitionId == null || jobDefinitionId.length() == 0) {
				// Give an unnamed job definition a generated name
				jobDefinition.setName(ANONYMOUS_JOB_DEFINITION_ID + jobId);
			}
			// Creates the stored job record for this node and returns its number; getJob then
			// reads back the status just stored for the holder.
			int jobNum = jobTransactionProvider.createJob(jobId, clusterNodeManager.getClusterNode().getId(), jobDefinition);
            JobStatus status = jobTransactionProvider.getJob(jobId);
			JobSubmitInfo jobSubmitInfo = new JobSubmitInfo(jobId, jobNum);

			// Copies the caller's options so the checks below never alter the caller's map; null
			// options give an empty map.
			Map<String, String> dataflowOptions = (jobOptions != null)? new HashMap<>(jobOptions.getDataflowOptions()) : new HashMap<String, String>();

			// One monitor per job, shared by the progress decorator and the process created from
			// it.
			JobProgressMonitor jobProgressMonitor = new JobProgressMonitor(jobId, jobTransactionProvider, productEventDispatcher, auditLogger);
			String jobNumberString = null;
			// For example job number 42 becomes "42"; otherwise the string stays null.
			if (useNumberForId) {
				jobNumberString = String.valueOf(jobNum);
			}

            // Mutates the stage definitions in place before the builder reads them, so the
            // distributed flags it sees already reflect the options.
            checkDistributedProcessingDisabled(jobDefinition, dataflowOptions);

            JobProcessBuilder processBuilder = createJobProcessBuilder(jobDefinition, jobOptions, jobId, jobProgressMonitor, jobNumberString);

			JobProcess jobProcess = processBuilder.createProcess(jobId, jobNum, jobDefinition,
					getSettings(), dataflowOptions,
					jobProgressMonitor);

			// This registration is what feeds handleEvent; without it the process never enters
			// runningJobsMap and pause, resume and cancel find nothing.
			jobProcess.registerListener(this, JobStateChangeEvent.class);
			
			// Walks the built process to collect the file resources returned to the submitter,
			// honouring whether client files are supported.
			ClientStreamConsumerVisitor cscv = new ClientStreamConsumerVisitor();
			cscv.setClientFileSupported(isClientFileSupported);
			jobProcess.getProcess().accept(cscv);
			jobSubmitInfo.setFileResources(cscv.getFileResources());
			// The runtime address and port from cluster info tell the submitter which server runs
			// the job.
			jobSubmitInfo.setRuntimeHostname(clusterInfo.getRuntimeAddress());
			jobSubmitInfo.setRuntimePort(clusterInfo.getRuntimePort());
			holder = new JobProcessHolder();
			holder.setProcess(jobProcess);
			holder.setJobInfo(jobSubmitInfo);
            holder.setJobStatus(status);

		} catch (LocalFilesNotSupportedException e) {
			// Rethrown unchanged so callers can recognise it; any other failure, including
			// transaction errors, is wrapped in SpectrumRuntimeException.
			throw e;
        } catch (Exception e) {
            throw new SpectrumRuntimeException(e);
        }
		return holder;
	}

    private void checkDistributedProcessingDisabled(DataflowVersionDefinition dataflow, Map<String, String> dataflowOptions) {
        // A global value of exactly "0" disables distribution on every stage; any other value, or
        // none, falls through to the per-stage check.
        if ("0".equals(dataflowOptions.get("microflow.node.count"))) {
            // Disable distributed processing using global option
            for (DataflowStageDefinition stage : dataflow.getStages()) {
                stage.setDistributed(false);
            }
        } else {
            // Check for stage level override for distributed processing
            for (DataflowStageDefinition stage : dataflow.getStages()) {
                // For a stage labelled "Geocode" the key is "microflow.node.count.Geocode"; only
                // "0" clears the flag, and nothing here ever sets it back to true.
                String stageNodeCountOption = "microflow.node.count." + stage.getLabel();
                if ("0".equals(dataflowOptions.get(stageNodeCountOption))) {
                    stage.setDistributed(false);
                }
            }
        }
    }

	@SystemMethod
	private JobProcessBuilder createJobProcessBuilder(DataflowVersionDefinition jobDefinition, JobOptions jobOptions, String jobId, JobProgressMonitor jobProgressMonitor, String jobNumber) {
		// Each job gets a new builder; its decorators capture this job's id, progress monitor,
		// options and configured limits.
		JobProcessBuilder processBuilder = new JobProcessBuilderImpl(dataflowRuntimeManager, reportRunnerFactory, reportRuntimeManager, stageRuntimeManager, reportConfigurationProvider);
		processBuilder.addDecorator(new JobInterfaceDecorator());
		// The current cluster node count is passed in alongside the caller's options.
		processBuilder.addDecorator(new OverrideDataflowDecorator(jobOptions, clusterNodeManager.getNodeCount()));
		processBuilder.addDecorator(new ReportEventDataflowDecorator(jobId, jobTransactionProvider, jobNumber));
		processBuilder.addDecorator(new ResourceBundleDecorator(jobId, jobTransactionProvider, configuration.getTmpDir()));
		processBuilder.addDecorator(new JobProgressDataflowDecorator(jobProgressMonitor));
		processBuilder.addDecorator(new MalformedRecordDataflowDecorator(jobConfigurationProvider.getMaximumMalformedRecords()));
		// With null options the decorator gets null notification addresses and only the
		// definition's own notifications.
		processBuilder.addDecorator(new NotificationDataflowDecorator(jobId, jobTransactionProvider, jobDefinition.getNotifications(),
				notificationConfigurationProvider, (jobOptions!=null)?jobOptions.getNotificationAddresses():null));
		return processBuilder;
	}

	@Override
	public JobSubmitInfo submitJob(String jobDefinitionId, JobOptions options)
			throws ValidationException, JobRuntimeException {
		logger.trace("submitJob jobDefinitionId={}", jobDefinitionId);
		DataflowVersionDefinition jobDefinition;
		try {
			// Unlike submitJobDataflow, the definition is looked up by id among exposed entities.
			jobDefinition = (DataflowVersionDefinition) exposureConfigurationProvider.getExposedEntity(jobDefinitionId, EntityType.Dataflow);
		} catch (ExposureConfigurationException | IllegalStateException e) {
			throw new JobRuntimeException("Job [" + jobDefinitionId + "] does not exist or is not exposed", e);
		}

		// A null result is treated the same as a lookup failure.
		if (jobDefinition == null) {
			throw new JobRuntimeException("Job [" + jobDefinitionId + "] does not exist or is not exposed");
		}
        // Logged after the lookup but before validation, so a job that then fails validation still
        // has a "Started" audit entry.
        LogEvent logEvent = new LogEvent(jobDefinition.getName(), "Job", "Started");
        logEvent.tag("Runtime");
        auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);	
		return executeJob(jobDefinition, options, true);
	}

	@Override
	public boolean waitForJob(String jobId, long pollInterval, long timeout)
			throws JobRuntimeException {
		boolean timedOut = false;
		try {
			// A timeout of zero or less means no deadline, and the loop runs until the job leaves
			// its active states.
			long timeoutMillis = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
			String status;
			// The sleep starts at 600 ms and grows by a quarter each poll until it reaches
			// pollInterval; with pollInterval 1000 the sleeps are 600, 750, 937, 1171 and then
			// 1000 on every later poll.
			long progressiveInterval = 600;
			// The loop repeats while the stored status is ready, running, paused or reporting; any
			// other status ends it.
			do{
				// The deadline is checked only before each sleep, so the call can return up to one
				// sleep plus one status query after the timeout.
				if (timeoutMillis > 0 && System.currentTimeMillis() > timeoutMillis) {
					timedOut = true;
					break;
				} else {
					try {
						// An interrupt only prints the stack trace; polling carries on.
						Thread.sleep(progressiveInterval);
					} catch (InterruptedException ie) {	
						ie.printStackTrace();
					}
					// Status is read from the transaction store rather than runningJobsMap, so the
					// job does not need to have been started by this instance.
					JobStatus jobStatus = jobTransactionProvider.getJob(jobId);
					status = jobStatus.getStatus();
					progressiveInterval = progressiveInterval >= pollInterval ? pollInterval : (long) (progressiveInterval * 1.25);
				}
			} while ("ready".equals(status) || "running".equals(status) || "paused".equals(status) || "reporting".equals(status));
		} catch (JobTransactionException e) {
			throw new JobRuntimeException(e);
		}
		// True means the job left the active states before the deadline; false means the deadline
		// passed first.
		return !timedOut;
	}

	@Override
	public List<StageStreamLocation> getJobStreams(String jobName) {
		DataflowVersionDefinition flow = null;
		try {
			// A lookup failure is only logged; flow stays null and the result is an empty list.
			flow = dataflowConfigurationProvider.getDataflow(jobName);
		} catch (DataflowConfigurationException e) {
			logger.error("Error while retrieving the job dataflow definition.", e);
		}
		// Starts at an empty namespace; nested dataflows extend it during recursion.
		return getDataflowStreams(new Namespace(), flow);
	}

	private List<StageStreamLocation> getDataflowStreams(Namespace namespace, DataflowVersionDefinition flow) {
		List<StageStreamLocation> map = new ArrayList<StageStreamLocation>();
		if (flow != null) {
			for (DataflowStageDefinition stage : flow.getStages()) {
				try {
					// Stages without settings or named "splitter" are skipped; the rest have their
					// settings parsed as XML to read a stream URL.
					if (stage.getSettings() != null && !stage.getSettings().isEmpty() && stage.getStageName() != null && !stage.getStageName().equals("splitter")) {
						Element rootElement = XMLUtil.createDocument(stage.getSettings()).getDocumentElement();
						URL location = new StreamLocationUnmarshaller(rootElement).getUrl();
						if (location != null) {
							// The label is prefixed with the namespace so stages with the same
							// label in different child dataflows stay distinct.
							map.add(new StageStreamLocation(namespace + stage.getLabel(), location.toString()));
						}
					}
					
					// Recurses into an embedded dataflow with its name appended to the namespace,
					// adding its stream locations after this stage's.
					DataflowVersionDefinition childFlow = stage.getChildDataflowVersionDefinition();
					if (childFlow != null) {
						map.addAll(getDataflowStreams(namespace.append(childFlow.getName()), childFlow));
					}
				} catch (MalformedURLException e) {
					logger.error("Stream location invalid on stage={}{}", namespace, stage.getLabel());
				} catch (Exception e){
					logger.error("Exception while parsing settings", e);
				}
			}
		}
		return map;
	}

	@Override
	public JobSubmitInfo submitJobDataflow(
			DataflowVersionDefinition jobDefinition, JobOptions jobOptions, boolean isClientFileSupported)
			throws ValidationException {

		// The definition is used as given, with no exposure lookup; the audit entry records its
		// name before any anonymous name is generated.
		logger.trace("submitJob: {}", jobDefinition);

		LogEvent logEvent = new LogEvent(jobDefinition.getName(), "Job", "Started");
		logEvent.tag("Runtime");
		auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);

		return executeJob(jobDefinition, jobOptions, isClientFileSupported);
	}

	private JobSubmitInfo executeJob(DataflowVersionDefinition jobDefinition,
			JobOptions jobOptions, boolean isClientFileSupported)
			throws ValidationException {
        // The monitor covers building and submission only; submit returns at once, so the job's
        // run time is not included.
        Monitor monitor = MonitorFactory.start("JobRuntimeManager");        
        JobProcessHolder holder = createJobProcessBuilder(jobDefinition, jobOptions, isClientFileSupported);
        // The returned Future is discarded; the job runs asynchronously, and its progress is
        // tracked through the transaction store and state events.
        executor.submit(holder.getProcess());
        monitor.stop();
		return holder.getJobInfo();
	}

    @Override
    public void handleEvent(Event event) {
        // RUNNING adds the process and any dead state removes it; other states leave the map as it
        // is, so a paused job stays reachable for resume.
        if (event instanceof JobStateChangeEvent) {
            JobStateChangeEvent stateChangeEvent = (JobStateChangeEvent)event;
            if (JobProcessState.RUNNING.equals(stateChangeEvent.getState())) {
            	runningJobsMap.put(stateChangeEvent.getProcess().getJobId(), stateChangeEvent.getProcess());
            } else if (stateChangeEvent.getState().isDead()) {
            	runningJobsMap.remove(stateChangeEvent.getProcess().getJobId());
            }
        }
    }

    @PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")
	public void pauseJob(String jobId, String jobName) {
    	logger.trace("pauseJob jobId={}", jobId);
        try {
        	// An unknown id, or a job that has not yet reached RUNNING, is silently ignored;
        	// jobName is used only by the permission check.
        	JobProcess process = runningJobsMap.get(jobId);
	           if(process != null){
	        	   process.pause();
	            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

    @PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")
    public void resumeJob(String jobId, String jobName) {
    	logger.trace("resumeJob jobId={}", jobId);
        try {
        	// Same lookup rules as pauseJob: an id missing from the map is a no-op.
        	JobProcess process = runningJobsMap.get(jobId);
	        if(process != null){
	        	process.resume();
	        }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
	public void cancelJob(String jobId, String jobName) {
		// Builds a default comment naming the logged-in user and delegates to the three-argument
		// form.
		cancelJob(jobId, jobName, "Cancelled by " + SecurityHelper.getInstance().getLoggedInUsername() );
	}

    @Override
    @PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")	
	public void cancelJob(String jobId, String jobName, String comment) {
    	logger.trace("cancelJob jobId={} comment={}", jobId, comment);
		try {
        	// Only jobs that have reached RUNNING and are not yet dead can be cancelled here;
        	// other ids do nothing.
        	JobProcess process = runningJobsMap.get(jobId);
	        if(process != null){
	        	process.cancel(comment);
	        }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }		
	}
    
    @SuppressWarnings("rawtypes")
	private Map getSettings() {
    	return new HashMap();
    }
}
