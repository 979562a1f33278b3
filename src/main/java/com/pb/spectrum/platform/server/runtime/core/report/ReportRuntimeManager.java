/*
 * Declares the runtime operations on report templates and data schemas: registering and
 * unregistering each, looking up a template by name, handing out the reporting data source, and
 * generating a report from generation properties. Registering a template or schema, unregistering
 * a template and generating a report signal failure with ReportRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.report;

import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.reporting.jasper.JdbcDataSourceReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;

import javax.sql.DataSource;

/**
 * Keeps the report templates and data schemas of deployed modules and generates reports from the reporting database.
 */
public interface ReportRuntimeManager {

    void registerTemplate(ReportTemplateSpecification specification) throws ReportRuntimeException;

    void unregisterTemplate(ReportTemplateSpecification specification) throws ReportRuntimeException;

    ReportTemplate getReportTemplate(String name);

    void registerDataSchema(String name, DataSchema dataSchema) throws ReportRuntimeException;

    /**
     * Unlike the other registration calls, this one declares no checked exception.
     */
    void unregisterDataSchema(String name);

    DataSource getReportingDatasource();

    /**
     * The whole rendered report comes back in memory as one byte array.
     */
    byte[] generateReport(JdbcDataSourceReportGenerationProperties properties) throws ReportRuntimeException;
}
