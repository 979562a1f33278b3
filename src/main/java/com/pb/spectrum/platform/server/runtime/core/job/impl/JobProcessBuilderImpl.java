/*
 * Builds a JobProcess for one job run from a dataflow version definition. createProcess merges the
 * dataflow options into the job settings and creates the dataflow process with the registered
 * dataflow decorators. It then tags that process's context with the job ID and number and builds a
 * reporting process when the definition has reports. Next it wraps everything in a JobProcessImpl
 * that shares one event publisher with the reporting process, applies the job decorators and
 * finally calls postBuild. Decorators added through addDecorator stay on the builder and apply to
 * every process it creates afterwards.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ReportRegistration;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.eventing.impl.SimpleProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl.ReportingInterfaceImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl.TablespaceMap;
import com.pb.spectrum.platform.server.runtime.core.job.JobDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;
import com.pb.spectrum.platform.server.runtime.core.job.impl.reporting.ReportingProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.reporting.ReportingProcessBuilderImpl;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JobProcessBuilderImpl implements JobProcessBuilder
{    
    /**
     * Passed on every createDataflowProcess call, so a decorator added later affects only
     * processes created after it.
     */
    private List <DataflowDecorator> dataflowDecorators = new ArrayList<DataflowDecorator>();
    private List<JobDecorator> decorators = new ArrayList<JobDecorator>();

	private DataflowRuntimeManager dataflowRuntimeManager;
    private ReportRunnerFactory reportRunnerFactory;
    private ReportRuntimeManager reportRuntimeManager;
    private StageRuntimeManager stageRuntimeManager;
    private ReportConfigurationProvider reportConfigurationProvider;


    /**
     * All five collaborators are stored as given and used later by createProcess and
     * createReportingProcess.
     */
    JobProcessBuilderImpl(DataflowRuntimeManager dataflowRuntimeManager,
                          ReportRunnerFactory reportRunnerFactory,
                          ReportRuntimeManager reportRuntimeManager,
                          StageRuntimeManager stageRuntimeManager,
                          ReportConfigurationProvider reportConfigurationProvider) {
        this.dataflowRuntimeManager = dataflowRuntimeManager;
        this.reportRunnerFactory = reportRunnerFactory;
        this.reportRuntimeManager = reportRuntimeManager;
        this.stageRuntimeManager = stageRuntimeManager;
        this.reportConfigurationProvider = reportConfigurationProvider;
	}

	@Override
	public JobProcess createProcess(String jobId, int jobNum,
            DataflowVersionDefinition definition, 
            Map jobSettings, Map<String, String> dataflowOptions, JobProgressMonitor jobProgressMonitor) throws ValidationException {
		
	    // jobSettings is changed in place and options override settings with the same key, e.g.
	    // settings {a=1} plus options {a=2, b=3} become {a=2, b=3}.
	    jobSettings.putAll(dataflowOptions);
        
        // Exceptions from this call propagate unwrapped, since it is outside the try block.
        DataflowProcess dataflowProcess = dataflowRuntimeManager.createDataflowProcess(jobId, definition, dataflowDecorators, jobSettings);
        dataflowProcess.addContextValue("JobID", jobId);
        dataflowProcess.addContextValue("JobNum", String.valueOf(jobNum));

        try {

            // A single publisher instance is handed to both the reporting process and the job
            // process, so both use the same dispatcher.
            ProductEventRuntimePublisher dispatcher = new SimpleProductEventRuntimePublisher();

            ReportingProcess reportingProcess = createReportingProcess(jobId, definition, dataflowProcess, dispatcher);
            
            JobProcessImpl jobProcess = new JobProcessImpl(jobId, dataflowProcess, dispatcher);
            jobProcess.setDataflowOptions(dataflowOptions);
            jobProcess.setReportingProcess(reportingProcess);
            // Decorators run after options and reporting are set on the job process but before the
            // dataflow's postBuild step.
            decorate(jobProcess);
            dataflowProcess.postBuild();
            return jobProcess;
            
        } catch (Exception e) {
            // Only the caught exception's toString text is kept, as the single error of the new
            // ValidationException.
            ValidationException except = new ValidationException();
            except.addError( e.toString() );
            throw except;
        }

	}

    /**
     * Builds a reporting process over tablespaces from the reporting datasource, records each
     * reporting stage's schema under its tablespace ID, and installs a Report and
     * ReportRegistration implementation in every runner context of every stage.
     */
    private ReportingProcess createReportingProcess(String jobId, DataflowVersionDefinition definition, DataflowProcess dataflowProcess, ProductEventRuntimePublisher eventDispatcher) {

        // With no reports, no tablespaces are created, no stage context gets reporting interfaces,
        // and the job process receives a null reporting process.
        if(definition.getReports().isEmpty()) {
            return null;
        }

        TablespaceMap tablespaces = new TablespaceMap(reportRuntimeManager.getReportingDatasource());
        ReportingProcessBuilderImpl reportingProcessBuilder = new ReportingProcessBuilderImpl(jobId);
        reportingProcessBuilder
                .setEventDispatcher(eventDispatcher)
                .setReportRunnerFactory(reportRunnerFactory)
                .setTableSpaces(tablespaces)
                .setDataflowProcess(dataflowProcess)
                .setReportConfiguration(resolveReportConfiguration(definition.getReportConfiguration()))
                .addReports(definition.getReports());

        // pair up reporting stage schemas with their tablespaces
        for(DataflowStageDefinition stage : definition.getStages()) {
            // The registration is used only for stages with a tablespace ID, to supply the schema
            // recorded under that ID.
            StageRegistration reg = stageRuntimeManager.getRegisteredStage(stage.getStageName());
            Tablespace ts = null;

            if (stage.getTablespaceId()!=null){
                ts = tablespaces.get(stage.getTablespaceId());
                reportingProcessBuilder.addSchema(stage.getTablespaceId(), reg.getMetadata().getSchema());
            }

            ServerStageContext context = null;

            // A stage may have several runners; each one gets its own ReportingInterfaceImpl,
            // which wraps a null tablespace for stages without a tablespace ID.
            for(StageRunner runner : dataflowProcess.getDataflow().getStage(stage.getStageId())){
                try{
                    context = runner.getContext();
                    if (ts!=null && stage.getTablespaceId()!=null) {
                        context.set("spectrum.dataflow.runtime.reporting.tablespaceid", stage.getTablespaceId());
                    }

                    ReportingInterfaceImpl reportingInterface = new ReportingInterfaceImpl(ts);
                    context.registerInterface(Report.class, reportingInterface);
                    context.registerInterface(ReportRegistration.class, reportingInterface);
                }
                catch (IllegalArgumentException ignore) {}
            }
        }
        // initialize runs only after the loop has added every schema.
        reportingProcessBuilder.initialize();
        return reportingProcessBuilder.build();
    }

    @SystemMethod
    private ReportConfiguration resolveReportConfiguration(ReportConfiguration reportConfig) {
        // Uses the definition's own report configuration when present, otherwise the system-wide
        // one from the provider.
        return (reportConfig!=null)?
                reportConfig:
                reportConfigurationProvider.getSystemReportConfiguration();
    }

	@Override
	public void addDecorator(DataflowDecorator decorator) {
		dataflowDecorators.add(decorator);
	}
	@Override
	public void addDecorator(JobDecorator decorator) {
		this.decorators.add(decorator);
	}



    /***
     * Utility. Runs every registered decorator on the process
     * @param jobProcess
     * @throws Exception
     */
    private void decorate(JobProcessImpl jobProcess) throws Exception {
        // Decorators run in insertion order; an exception from one stops the rest and is turned
        // into a ValidationException by createProcess's catch.
        if(decorators != null) {
            for(JobDecorator decorator: decorators){
                decorator.decorate(jobProcess);
            }
        }
    }
}
