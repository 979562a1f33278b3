/*
 * Assembles a ReportingProcess for one job through chained setters. It collects report
 * definitions, then turns each one into a runner from the factory, using the dataflow, report
 * configuration and event publisher. initialize() prepares the tablespaces for the job id. build()
 * hands the shared tablespace map and the builder's own cached thread pool to the new process. The
 * factory and dataflow process must be set before build() whenever at least one definition was
 * added.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.reporting;

import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl.TablespaceMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReportingProcessBuilderImpl
  implements ReportingProcessBuilder
{
  /**
   * The same map is passed to the built process, which cleans it up after its reports run.
   */
  private TablespaceMap tablespaces;

  private ReportRunnerFactory reportRunnerFactory;

  /**
   * Created once per builder. Each process built from this builder shares this pool.
   */
  private ExecutorService executor;

  private List<DataflowReportDefinition> reportDefinitions;

  private ProductEventRuntimePublisher eventDispatcher;

  private ReportConfiguration reportConfiguration;

  private DataflowProcess dataflowProcess;

  private String jobId;

  /**
   * The job id is used only by initialize() to set up the tablespaces.
   */
  public ReportingProcessBuilderImpl(String jobId)
  {
    executor = Executors.newCachedThreadPool();
    reportDefinitions = new ArrayList<DataflowReportDefinition>();
    this.jobId = jobId;
  }

  public ReportingProcessBuilderImpl setTableSpaces(TablespaceMap tablespaces)
  {
    this.tablespaces = tablespaces;
    return this;
  }

  public ReportingProcessBuilderImpl setReportRunnerFactory(ReportRunnerFactory reportRunnerFactory)
  {
    this.reportRunnerFactory = reportRunnerFactory;
    return this;
  }

  public ReportingProcessBuilderImpl setEventDispatcher(ProductEventRuntimePublisher eventDispatcher)
  {
    this.eventDispatcher = eventDispatcher;
    return this;
  }

  public ReportingProcessBuilderImpl setReportConfiguration(ReportConfiguration reportConfiguration)
  {
    this.reportConfiguration = reportConfiguration;
    return this;
  }

  public ReportingProcessBuilderImpl addReport(DataflowReportDefinition report)
  {
    reportDefinitions.add(report);
    return this;
  }

  public ReportingProcessBuilderImpl addReports(Collection<DataflowReportDefinition> reports)
  {
    reports.forEach(r -> addReport(r));
    return this;
  }

  /**
   * Requires that setTableSpaces has been called and that the id names an existing tablespace.
   * Otherwise the call on the looked-up tablespace fails.
   */
  public ReportingProcessBuilderImpl addSchema(String tablespaceId, DataSchema schema)
  {
    Tablespace tablespace = tablespaces.get(tablespaceId);
    tablespace.addSchema(schema);
    return this;
  }

  public ReportingProcessBuilderImpl setDataflowProcess(DataflowProcess dataflowProcess)
  {
    this.dataflowProcess = dataflowProcess;
    return this;
  }

  /**
   * Does nothing when no tablespace map has been set.
   */
  public ReportingProcessBuilderImpl initialize()
  {
    if (tablespaces != null) tablespaces.initializeTablespaces(jobId);
    return this;
  }

  /**
   * Tablespaces are set on the process before any runner is added, which addReport needs for
   * deployed runners. With no definitions, the process is still returned and its call() does
   * nothing.
   */
  public ReportingProcess build()
  {
    ReportingProcess process = null;
    if (reportDefinitions != null)
    {
      process = new ReportingProcess();
      process.setExecutor(executor);
      process.setTablespaces(tablespaces);
      Iterator<DataflowReportDefinition> def = reportDefinitions.iterator();
      while (def.hasNext())
      {
        DataflowReportDefinition reportDefinition = def.next();
        // Every runner is built against the same dataflow, configuration and publisher. Only the
        // report definition differs between calls.
        ReportRunner runner = reportRunnerFactory.createReportRunner(reportDefinition, dataflowProcess.getDataflow(), reportConfiguration, eventDispatcher);
        process.addReport(runner);
      }
    }

    return process;
  }

}
