/*
 * Carries the registration and configuration of a report that has just been generated as an
 * asynchronous event. Both values are set once in the constructor and only read afterwards.
 */
package com.pb.spectrum.platform.server.runtime.core.report;

import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

/**
 * Fired by a dataflow when one of its reports has been generated.
 */
public class ReportGeneratedEvent extends AsynchEvent {

    private ReportRegistration registration;
    private ReportConfiguration reportConfiguration;

    public ReportGeneratedEvent(ReportRegistration registration, ReportConfiguration reportConfiguration) {
        this.registration = registration;
        this.reportConfiguration = reportConfiguration;
    }

    public ReportRegistration getRegistration() {
        return registration;
    }

    public ReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }

    public String toString() {
        // Only the registration is appended to the superclass's text; the report configuration is
        // left out.
        return super.toString() + " registration=" + registration;
    }
}
