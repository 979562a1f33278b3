/*
 * Runs one report for a dataflow as a Callable task. call has the subclass build the report bytes
 * through generateReport, then wraps them in a ReportRegistration and fires a ReportGeneratedEvent
 * through the publisher. The name, parameters and output format come from the report definition.
 * The owner, the context values and the label of the source stage come from the running dataflow.
 * Any failure, including an Error, is handed to the dataflow as an exception from a thrower named
 * after the report label, so call returns null and does not throw.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGeneratedEvent;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public abstract class ReportRunner implements Callable<Object> {
	private static final Log log = LogFactory.getLog(ReportRunner.class);

	private DataflowReportDefinition dataflowReportDefinition;
	private Dataflow dataflow;
	private ProductEventRuntimePublisher eventDispatcher;
	private ReportConfiguration reportConfiguration;

	protected ReportRunner(DataflowReportDefinition dataflowReportDefinition, Dataflow dataflow,
			ReportConfiguration reportConfiguration, ProductEventRuntimePublisher eventDispatcher) {
		this.dataflowReportDefinition = dataflowReportDefinition;
		this.dataflow = dataflow;
		this.eventDispatcher = eventDispatcher;
		this.reportConfiguration = reportConfiguration;
	}

	public String getId() {
		return dataflowReportDefinition.getReportId();
	}

	public String getReportTemplateName() {
		return dataflowReportDefinition.getReportTemplateName();
	}

	/**
	 * Subclasses produce the finished report content here, and the bytes are registered exactly as
	 * returned, in the format getOutputFormat names.
	 */
	abstract protected byte[] generateReport() throws ReportRuntimeException;

	protected String getLabel() {
		return dataflowReportDefinition.getLabel();
	}

	protected Map<String, String> getParameters() {
		return dataflowReportDefinition.getParameters();
	}

	/**
	 * A format set on the definition wins; when it is null, the configuration's default output
	 * format is used.
	 */
	protected String getOutputFormat() {
		return dataflowReportDefinition.getOutputFormat() != null ? dataflowReportDefinition.getOutputFormat()
				: reportConfiguration.getDefaultOutputFormat();
	}

	protected Map<String, Object> getContextValues() {
		return dataflow.getContextValues();
	}

	public Object call() throws Exception {
		log.trace("Starting report runner: " + this);
		try {
			byte[] reportBytes = generateReport();
			registerReport(reportBytes);
		} catch (Throwable e) {
			handleException(e);
		}
		log.trace("Finished report runner: " + this);
		return null;
	}

	protected void registerReport(byte[] reportBytes) {
		// The owner is the value the dataflow holds under the CurrentUser context key.
		String owner = dataflow.getContextValue("CurrentUser");
		ReportRegistration registration = new ReportRegistration();
		registration.setOwner(owner);
		registration.setName(getLabel());
		registration.setOutputFormat(getOutputFormat());
		registration.setReportBytes(reportBytes);
		registration.setSourceStage(getStageLabel());
		ReportGeneratedEvent event = new ReportGeneratedEvent(registration, reportConfiguration);
		eventDispatcher.fireEvent(event);
	}

	/*
	 * The report definition specifies a tablespace id, so we need to match this
	 * tablespace id with the tablespace used by the stage in order to get a
	 * stage label
	 */
	private String getStageLabel() {
		// Stays null when the definition has no tablespace id, the dataflow has no stages, or no
		// matching stage has a context. A matching stage whose context is null is skipped and the
		// search continues, so the first match that has a context decides the label.
		String stageLabel = null;
		String tablespaceId = dataflowReportDefinition.getTablespaceId();
		Collection<StageRunner> stages = dataflow.getStages();
		if (!StringUtils.isEmpty(tablespaceId) && stages != null) {
			for (StageRunner stage : stages) {
				if (tablespaceId.equals(stage.getTablespaceId())) {
					ServerStageContext context = stage.getContext();
					if (context != null) {
						stageLabel = context.get("StageLabel");
						break;
					}
				}
			}
		}
		return stageLabel;
	}

	protected void handleException(Throwable e) {
		String thrower = "Report:" + dataflowReportDefinition.getLabel();
		dataflow.exceptionThrown(thrower, e);
	}
}
