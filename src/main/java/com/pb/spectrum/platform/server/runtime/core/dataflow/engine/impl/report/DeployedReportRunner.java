/*
 * Produces report bytes from a deployed template, querying the reporting data source. The
 * constructor takes the tablespace id from the definition and the data source from the runtime
 * manager. generateReport assembles generation properties (label, template name, data source,
 * parameters and output format) and passes them to the same manager, whose byte array becomes the
 * result.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.reporting.jasper.JdbcDataSourceReportGenerationProperties;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public class DeployedReportRunner extends ReportRunner {

   private static final Log log = LogFactory.getLog(DeployedReportRunner.class);

   /**
    * Parameter names that generateReport always adds to the report parameters.
    */
   public static final String JOB_ID = "jobId";
   public static final String TABLESPACE_ID = "tablespaceId";
   private String tablespaceId;
   /**
    * Table names taken from the deployed template by the factory; they are exposed through
    * getTableNames but not used during generation here.
    */
   private List<String> tableNames;
   private DataSource dataSource;
   private ReportRuntimeManager reportRuntimeManager;

   DeployedReportRunner(DataflowReportDefinition dataflowReportDefinition, Dataflow dataflow, ReportConfiguration reportConfiguration,
         List<String> tableNames, ProductEventRuntimePublisher eventDispatcher, ReportRuntimeManager reportRuntimeManager) {
      super(dataflowReportDefinition, dataflow, reportConfiguration, eventDispatcher);
      this.tablespaceId = dataflowReportDefinition.getTablespaceId();
      // The data source is fetched once at construction and reused for every generation by this
      // runner.
      this.dataSource = reportRuntimeManager.getReportingDatasource();
      this.reportRuntimeManager = reportRuntimeManager;
      this.tableNames = tableNames;
   }

   public Collection<String> getTableNames() {
      return tableNames;
   }

   public String getTablespaceId() {
      return tablespaceId;
   }

   @Override
   protected byte[] generateReport() throws ReportRuntimeException {

      // Checked only when assertions are enabled; otherwise a null tablespace id is passed through
      // as the parameter value.
      assert this.tablespaceId != null;

      if (log.isDebugEnabled()) {
         log.debug("generateReport(): start");
      }

      JdbcDataSourceReportGenerationProperties generationProps = new JdbcDataSourceReportGenerationProperties();
      generationProps.setReportLabel(getLabel());
      generationProps.setReportTemplateName(getReportTemplateName());
      generationProps.setDataSource(dataSource);

      Map<String, Object> parameters = new HashMap<String, Object>();

      // dataflow parameters and context values are passed on as report parameters
      parameters.putAll(getParameters());
      // On duplicate keys the later put wins, so a context value replaces a dataflow parameter of
      // the same name.
      parameters.putAll(getContextValues());
      // the job id from the context is also passed as the jobId report parameter
      parameters.put(JOB_ID, getContextValues().get("JobID"));

      // Put last, so it overrides any parameter or context value named tablespaceId, just as jobId
      // above is replaced by the context's JobID, or by null if that entry is missing.
      parameters.put(TABLESPACE_ID, this.tablespaceId);

      generationProps.setParameters(parameters);
      generationProps.setOutputFormat(getOutputFormat());

      if (log.isDebugEnabled()) {
         log.debug("generateReport(): call reportRuntimeManager: " + generationProps);
      }

      return reportRuntimeManager.generateReport(generationProps);
   }

}
