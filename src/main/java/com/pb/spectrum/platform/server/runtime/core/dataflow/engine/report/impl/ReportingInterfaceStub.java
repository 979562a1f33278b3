/*
 * Implements the report interface with no effect: isTableActive and isEnabled always return false
 * and every other method does nothing, so callers can report without checking whether reporting is
 * available.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl;

import com.g1.dcg.message.DataRow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.ServerReportInterface;

import java.net.URL;
import java.util.Map;

/**
 * A report interface stub which does no reporting.
 * 
 */
public class ReportingInterfaceStub implements ServerReportInterface {

	@Override
	public boolean isTableActive(String tablename) {
		return false;
	}

	@Override
	public void storeData(String tablename, DataRow data) {}

	@Override
	public void storeData(String tablename, Map data) { }

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void register(String name, String outputFormat, URL location) { }

	@Override
	public void disableReports() { }
}
