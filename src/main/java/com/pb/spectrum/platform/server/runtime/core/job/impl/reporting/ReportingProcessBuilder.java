/*
 * Marker type for reporting-process builders; it declares no methods.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.reporting;

public interface ReportingProcessBuilder
{

}
