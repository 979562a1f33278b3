/*
 * Declares stored-procedure support for JDBC data sources. It lists writable items under a
 * catalog, schema and type, and loads one entity's metadata by name. Both work through an open
 * connection and report failure as DataSourceRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;

import java.util.Set;

public interface StoredProcedureSupport {

    /**
     * Type string identifying stored procedures.
     */
    String TYPE_STOREDPROCEDURE = "STORED_PROCEDURE";

    /**
     * Display label for the stored-procedure group.
     */
    String LABEL_STOREDPROCEDURES = "Stored Procedures";

    Set<DataSourceItem> browseForWrite(JdbcDataSourceConnection connection,
                                       String catalog,
                                       String schema,
                                       String type) throws DataSourceRuntimeException;

    DataSourceEntity loadEntityMetadata(JdbcDataSourceConnection connection,
                                        String entityName) throws DataSourceRuntimeException;
}
