/*
 * Sends report rows to a Tablespace, but only for tables that the tablespace reports as active.
 * Once disableReports clears the tablespace, every store call does nothing and isTableActive
 * returns false. A ReportRuntimeException from the tablespace is rethrown as a
 * DataflowRuntimeException, so dataflow callers see a single exception type. isEnabled and
 * register always throw UnsupportedOperationException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl;

import com.g1.dcg.message.DataRow;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.ServerReportInterface;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;

import java.net.URL;
import java.util.Map;

/**
 * The report interface implementation for the server runtime environment.
 */
public class ReportingInterfaceImpl implements ServerReportInterface {

    /**
     * Null here is the off switch checked by isTableActive; it can be null from the constructor or
     * after disableReports.
     */
    private Tablespace tablespace;

    /**
     * Constructor.
     *
     * @param tablespace
     */
    public ReportingInterfaceImpl(Tablespace tablespace) {
        this.tablespace = tablespace;
    }

    @Override
    public boolean isEnabled() {
        throw new UnsupportedOperationException("ReportRegistration.isEnabled() is not longer supported");
    }

    @Override
    public void register(String name, String outputFormat, URL location) {
        throw new UnsupportedOperationException("ReportRegistration.register() is not longer supported");
    }

    @Override
    public void storeData(String tablename, DataRow data) {
        // Rows for inactive tables, or sent after reporting is disabled, are dropped silently and
        // never reach the tablespace.
        if (isTableActive(tablename)) {
            try {
                tablespace.storeData(tablename, data);
            } catch (ReportRuntimeException e) {
                throw new DataflowRuntimeException("Exception while storing data", e);
            }
        }
    }

    @Override
    public void storeData(String tablename, Map data) {
        if (isTableActive(tablename)) {
            try {
                tablespace.storeData(tablename, data);
            } catch (ReportRuntimeException e) {
                throw new DataflowRuntimeException("Exception while storing data", e);
            }
        }
    }

    @Override
    public boolean isTableActive(String tablename) {
        // The short-circuit stops a null tablespace from being dereferenced after disableReports.
        return tablespace != null && tablespace.isTableActive(tablename);
    }

    @Override
    public void disableReports() {
        // This cannot be undone on this object, because nothing assigns a new tablespace
        // afterwards.
        tablespace = null;
    }
}
