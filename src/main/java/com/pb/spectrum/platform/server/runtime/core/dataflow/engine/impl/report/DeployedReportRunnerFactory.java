/*
 * Creates a DeployedReportRunner for a template that the report runtime manager knows, and hands
 * it the template's table names. The manager is injected through a setter and must be set before
 * use.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report;

import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

public class DeployedReportRunnerFactory implements ReportRunnerFactory {

   private ReportRuntimeManager reportRuntimeManager;

   public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
      this.reportRuntimeManager = reportRuntimeManager;
   }

   @Override
   public ReportRunner createReportRunner(DataflowReportDefinition dataflowReportDefinition, Dataflow dataflow, ReportConfiguration reportConfiguration,
         ProductEventRuntimePublisher eventDispatcher) {

      // The template must already be known to the manager; the lookup also provides the table
      // names passed to the runner.
      ReportTemplate reportTemplate = reportRuntimeManager.getReportTemplate(dataflowReportDefinition.getReportTemplateName());

      if (reportTemplate == null) {
         // An unknown template name is treated as not deployed and fails with the name in the
         // message, so no runner is built.
         throw new RuntimeException("Report [" + dataflowReportDefinition.getReportTemplateName() + "] is not deployed.");
      }

      // The same manager is passed on, so the runner both gets its data source from it and
      // generates through it.
      return new DeployedReportRunner(dataflowReportDefinition, dataflow, reportConfiguration, reportTemplate.getTablenames(), eventDispatcher,
            reportRuntimeManager);
   }

}
