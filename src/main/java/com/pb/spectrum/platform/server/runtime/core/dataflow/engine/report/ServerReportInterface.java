package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report;

import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ReportRegistration;

/**
 * The report interface extensions for the server runtime environment.
 * Supports additional report registration functionality.
 */
public interface ServerReportInterface extends Report, ReportRegistration {

    /**
     * Disable reporting functionality.
     */
    public void disableReports();

}
