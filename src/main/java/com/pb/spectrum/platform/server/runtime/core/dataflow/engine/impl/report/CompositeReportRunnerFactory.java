/*
 * Chooses the report runner factory that matches the type of the template named in a report
 * definition, and delegates runner creation to it. The runtime manager and the map of factories by
 * type are injected through setters and must both be set before createReportRunner is called.
 * Either lookup failing raises IllegalArgumentException, and no runner is returned.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report;

import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

import java.util.Map;

public class CompositeReportRunnerFactory implements ReportRunnerFactory {

   private ReportRuntimeManager reportRuntimeManager;

   /**
    * Keyed by template type; a type with no entry cannot be run.
    */
   private Map<ReportType, ReportRunnerFactory> reportRunnerFactories;

   public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
      this.reportRuntimeManager = reportRuntimeManager;
   }

   public void setReportRunnerFactories(Map<ReportType, ReportRunnerFactory> reportRunnerFactories) {
      this.reportRunnerFactories = reportRunnerFactories;
   }

   @Override
   public ReportRunner createReportRunner(DataflowReportDefinition reportDef, Dataflow dataflow, ReportConfiguration reportConfiguration,
         ProductEventRuntimePublisher eventDispatcher) {

      ReportRunner reportRunner = null;

      // The template is looked up by name only to learn its type; the chosen factory receives the
      // original definition.
      ReportTemplate reportTemplate = reportRuntimeManager.getReportTemplate(reportDef.getReportTemplateName());

      if (reportTemplate == null) {
         throw new IllegalArgumentException("Unable to find report template: " + reportDef.getReportTemplateName());
      }

      ReportRunnerFactory reportRunnerFactory = reportRunnerFactories.get(reportTemplate.getType());

      if (reportRunnerFactory != null) {
         // The delegate's result is returned unchanged, including any exception it throws.
         reportRunner = reportRunnerFactory.createReportRunner(reportDef, dataflow, reportConfiguration, eventDispatcher);
      } else {
         throw new IllegalArgumentException("Unable to find ReportRunnerFactory for report type: " + reportTemplate.getType());
      }

      return reportRunner;
   }
}
