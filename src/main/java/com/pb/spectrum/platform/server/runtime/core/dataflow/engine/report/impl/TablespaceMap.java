package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Map of tablespaces, so we know which tables to deliver data to at runtime.
 */
public class TablespaceMap {

    private DataSource dataSource;
    private Map<String, Tablespace> tablespaces;

    /**
     * Constructor, initialize instance variables.
     *
     * @param dataSource The data source.
     */
    public TablespaceMap(DataSource dataSource) {
        this.dataSource = dataSource;
        tablespaces = new HashMap<String, Tablespace>();
    }

    /**
     * Get the tablespace for the passed in tablespace ID or create if not found.
     *
     * @param id
     * @return
     */
    public Tablespace get(String id) {
        Tablespace ts = null;
        if (id != null && id.trim().length() > 0) {
            ts = tablespaces.get(id);
            if (ts == null) {
                ts = new Tablespace(id, dataSource);
                tablespaces.put(id, ts);
            }
        }
        return ts;
    }

    /**
     * Initialize all of the tablespaces with job specific information.
     *
     * @param jobId
     */
    public void initializeTablespaces(String jobId) {
        try {
            for (Tablespace tablespace : tablespaces.values()) {
                tablespace.initialize(jobId);
            }
        } catch (ReportRuntimeException e) {
            throw new DataflowRuntimeException(e);
        }

    }

    /**
     * Clean-up all of the tablespaces.
     */
    public void cleanupTablespaces() {
        try {
            for (Tablespace tablespace : tablespaces.values()) {
                tablespace.cleanup();
            }
        } catch (ReportRuntimeException e) {
            throw new DataflowRuntimeException(e);
        }
    }
}
