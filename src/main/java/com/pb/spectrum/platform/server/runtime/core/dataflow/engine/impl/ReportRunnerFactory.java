/*
 * Creates the ReportRunner for one report definition of a dataflow. It passes along the
 * configuration and event publisher the runner needs to fall back to a default output format and
 * to announce the generated report.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;

public interface ReportRunnerFactory {
	public ReportRunner createReportRunner(DataflowReportDefinition dataflowReportDefinition, Dataflow dataflow, ReportConfiguration reportConfiguration, ProductEventRuntimePublisher eventDispatcher);
}
