/*
 * The kinds of report template; Deployed is the only one declared.
 */
package com.pb.spectrum.platform.server.common.reporting;

public enum ReportType
{
	Deployed
}
