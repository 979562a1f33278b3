/*
 * Keeps compiled JasperReports templates keyed by report name and data schemas keyed by
 * registration name, both in concurrent maps so that registration and lookup can run on different
 * threads. registerTemplate compiles the template bytes under the template's class loader and
 * records which reporting tables it reads. generateReport fills that compiled report, through a
 * JDBC connection when the report has a query and a data source is given, otherwise from an empty
 * data source, and exports it as PDF, HTML or CSV. getReportingDatasource opens the configured
 * connection and first creates any schema tables the database lacks, remembering each schema it
 * has handled so that later calls skip it.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.common.reporting.jasper.JdbcDataSourceReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

import com.g1.dcg.stage.UnsecureDataSourceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.apache.commons.lang3.StringUtils;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The report templates (JasperReports .jrxml, compiled when deployed) and data schemas (tables.xml) of deployed
 * modules. The schemas' tables are created in the reporting database, a JDBC connection of the server named by the
 * settings, when that database is first asked for; stages of a job fill them and the job's reports read them.
 */
public class ReportRuntimeManagerImpl implements ReportRuntimeManager
{
	private static final Logger logger = LoggerFactory.getLogger(ReportRuntimeManagerImpl.class);

	/**
	 * A report property naming the reporting tables the template reads (comma separated). Without it, the tables
	 * of the deployed data schemas that the report's query names.
	 */
	public static final String TABLES_PROPERTY = "com.pb.spectrum.report.tables";

	/**
	 * Accepted output format names, compared after trimming and lower-casing; a null format means
	 * PDF.
	 */
	public static final String PDF = "pdf";
	public static final String HTML = "html";
	public static final String CSV = "csv";

	/**
	 * Must be set before getReportingDatasource is called with a non-blank connection name; a
	 * blank name returns before the factory is used.
	 */
	private UnsecureDataSourceFactory dataSourceFactory;
	private String reportingDataSourceName;

	/**
	 * Keyed by the compiled report's own name rather than by the specification, so a second
	 * template with the same report name replaces the first.
	 */
	private final Map<String, DeployedTemplate> templates = new ConcurrentHashMap<>();
	private final Map<String, DataSchema> dataSchemas = new ConcurrentHashMap<>();
	/**
	 * Compared by identity, so a new schema object registered under an existing name counts as not
	 * yet created. Every access holds this set's monitor, because an identity set is not
	 * thread-safe.
	 */
	private final Set<DataSchema> createdSchemas = Collections.newSetFromMap(new IdentityHashMap<>());

	public void setDataSourceFactory(UnsecureDataSourceFactory dataSourceFactory)
	{
		this.dataSourceFactory = dataSourceFactory;
	}

	/**
	 * @param reportingDataSourceName the JDBC connection holding the reporting tables (none: reports read no tables)
	 */
	public void setReportingDataSourceName(String reportingDataSourceName)
	{
		this.reportingDataSourceName = reportingDataSourceName;
	}

	@Override
	public void registerTemplate(ReportTemplateSpecification specification) throws ReportRuntimeException
	{
		// Falls back to this class's loader when the specification gives none. The chosen loader
		// is kept so that the report is filled under the same loader later.
		ClassLoader loader = specification.getTemplateClassLoader() != null ? specification.getTemplateClassLoader()
				: getClass().getClassLoader();
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// Swapped in only for the load and compile; the finally block restores it even when
		// compilation fails.
		Thread.currentThread().setContextClassLoader(loader);
		try
		{
			JasperDesign design = JRXmlLoader.load(new ByteArrayInputStream(specification.getTemplate()));
			JasperReport report = JasperCompileManager.compileReport(design);
			// Specifications without a type count as Deployed.
			ReportType type = specification.getType() != null ? specification.getType() : ReportType.Deployed;
			// tablesOf scans only the schemas registered at this moment, so a schema registered
			// later is not matched against this template's query.
			ReportTemplate template = new ReportTemplate(report.getName(), type, tablesOf(report));
			templates.put(report.getName(), new DeployedTemplate(template, report, loader, specification));
			logger.info("Report template {} registered (tables {})", report.getName(), template.getTablenames());
		}
		catch (JRException e)
		{
			// Only JRException is wrapped; runtime exceptions pass through unchanged.
			throw new ReportRuntimeException(e);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Override
	public void unregisterTemplate(ReportTemplateSpecification specification) throws ReportRuntimeException
	{
		// Matches by specification identity, not by name, so a template that has since replaced
		// this one under the same name stays registered.
		templates.values().removeIf(deployed -> deployed.specification == specification);
	}

	@Override
	public ReportTemplate getReportTemplate(String name)
	{
		// A null name returns null instead of reaching ConcurrentHashMap.get, which rejects null
		// keys.
		DeployedTemplate deployed = name != null ? templates.get(name) : null;
		return deployed != null ? deployed.template : null;
	}

	@Override
	public void registerDataSchema(String name, DataSchema dataSchema) throws ReportRuntimeException
	{
		// ConcurrentHashMap rejects a null name or schema with a NullPointerException. Registering
		// a new object under an existing name gets its tables checked afresh, because
		// createdSchemas compares by identity.
		dataSchemas.put(name, dataSchema);
	}

	@Override
	public void unregisterDataSchema(String name)
	{
		DataSchema removed = dataSchemas.remove(name);
		if (removed != null)
		{
			// Forgetting the removed schema means it is checked again if the same object is
			// registered later. Its tables stay in the database.
			synchronized (createdSchemas)
			{
				createdSchemas.remove(removed);
			}
		}
	}

	/**
	 * The reporting database, with the tables of the deployed data schemas created in it.
	 *
	 * @return null when the settings name no reporting connection
	 */
	@Override
	public DataSource getReportingDatasource()
	{
		if (StringUtils.isBlank(reportingDataSourceName))
		{
			return null;
		}
		try
		{
			// A data source is requested on every call, and createTables runs each time but skips
			// the schemas already handled.
			DataSource dataSource = dataSourceFactory.createDataSource(reportingDataSourceName, null);
			createTables(dataSource);
			return dataSource;
		}
		catch (SQLException e)
		{
			// Failures while creating tables surface unchecked, because the interface method
			// declares no checked exception.
			throw new IllegalStateException("Reporting database " + reportingDataSourceName + " unavailable: "
					+ e.getMessage(), e);
		}
	}

	@Override
	public byte[] generateReport(JdbcDataSourceReportGenerationProperties properties) throws ReportRuntimeException
	{
		// String.valueOf turns a null template name into the text "null". That avoids
		// ConcurrentHashMap's NullPointerException and leads to the not-deployed error instead.
		DeployedTemplate deployed = templates.get(String.valueOf(properties.getReportTemplateName()));
		if (deployed == null)
		{
			throw new ReportRuntimeException(new IllegalArgumentException("Report template "
					+ properties.getReportTemplateName() + " is not deployed"));
		}
		// The fill gets a copy, so whatever it adds or changes stays out of the properties' own
		// map.
		Map<String, Object> parameters = new HashMap<>(properties.getParameters());
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(deployed.loader);
		try
		{
			JasperPrint print;
			// Example: a template without a query, or a call without a data source, is filled from
			// JREmptyDataSource, which yields one record, so static content still renders.
			if (deployed.report.getQuery() != null && properties.getDataSource() != null)
			{
				// The connection is closed right after filling and before export; the filled print
				// no longer needs it.
				try (Connection connection = properties.getDataSource().getConnection())
				{
					print = JasperFillManager.fillReport(deployed.report, parameters, connection);
				}
			}
			else
			{
				print = JasperFillManager.fillReport(deployed.report, parameters, new JREmptyDataSource());
			}
			return export(print, properties.getOutputFormat());
		}
		catch (JRException | SQLException | RuntimeException e)
		{
			// Runtime exceptions are wrapped as well, including the IllegalArgumentException for
			// an unknown format, so callers only ever see ReportRuntimeException.
			throw new ReportRuntimeException(e);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	private static byte[] export(JasperPrint print, String outputFormat) throws JRException
	{
		// Example: " HTML " becomes "html". Locale.ROOT keeps lower-casing independent of the
		// server's locale.
		String format = outputFormat != null ? outputFormat.trim().toLowerCase(Locale.ROOT) : PDF;
		if (PDF.equals(format))
		{
			return JasperExportManager.exportReportToPdf(print);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (HTML.equals(format))
		{
			HtmlExporter exporter = new HtmlExporter();
			exporter.setExporterInput(new SimpleExporterInput(print));
			exporter.setExporterOutput(new SimpleHtmlExporterOutput(out));
			exporter.exportReport();
		}
		else if (CSV.equals(format))
		{
			JRCsvExporter exporter = new JRCsvExporter();
			exporter.setExporterInput(new SimpleExporterInput(print));
			exporter.setExporterOutput(new SimpleWriterExporterOutput(out));
			exporter.exportReport();
		}
		else
		{
			// The message shows the format as the caller gave it, before trimming.
			throw new IllegalArgumentException("Unsupported report output format: " + outputFormat);
		}
		return out.toByteArray();
	}

	/**
	 * The reporting tables a compiled report reads: its tables property, else the deployed tables its query names.
	 */
	private List<String> tablesOf(JasperReport report)
	{
		List<String> tables = new ArrayList<>();
		// An explicit property wins over scanning the query. Example: "a, ,b" gives [a, b],
		// because blank pieces are dropped and the rest are trimmed.
		String property = report.getProperty(TABLES_PROPERTY);
		if (StringUtils.isNotBlank(property))
		{
			for (String table : property.split(","))
			{
				if (StringUtils.isNotBlank(table))
				{
					tables.add(table.trim());
				}
			}
			return tables;
		}
		String query = report.getQuery() != null ? report.getQuery().getText() : null;
		if (query != null)
		{
			for (DataSchema schema : dataSchemas.values())
			{
				for (Table table : schema.getDatabase().getTables())
				{
					// Matches the table name as a whole word, optionally in double quotes,
					// ignoring case. Example: table ORDERS matches select * from "orders" but not
					// from orders_archive, because the underscore is a word character.
					Pattern named = Pattern.compile("(^|[^\\w])\"?" + Pattern.quote(table.getName()) + "\"?([^\\w]|$)",
							Pattern.CASE_INSENSITIVE);
					// The contains check keeps a table that appears in several schemas from being
					// listed twice.
					if (!tables.contains(table.getName()) && named.matcher(query).find())
					{
						tables.add(table.getName());
					}
				}
			}
		}
		return tables;
	}

	/**
	 * Creates the tables of the deployed data schemas that the reporting database lacks.
	 */
	private void createTables(DataSource dataSource) throws SQLException
	{
		// The whole pass holds the lock, so a concurrent caller waits and then skips every schema
		// already handled instead of creating the same tables again.
		synchronized (createdSchemas)
		{
			for (DataSchema schema : dataSchemas.values())
			{
				if (createdSchemas.contains(schema))
				{
					continue;
				}
				// One connection per schema, closed once that schema's tables are created.
				try (Connection connection = dataSource.getConnection())
				{
					Platform platform = PlatformFactory.createNewPlatformInstance(dataSource);
					// In delimited mode ddlutils quotes table and column names, so their case is
					// kept as written in the schema.
					platform.setDelimitedIdentifierModeOn(true);
					// A fresh model holding only the missing tables, so tables that already exist
					// are left untouched.
					Database missing = new Database();
					missing.setName(schema.getDatabase().getName());
					for (Table table : schema.getDatabase().getTables())
					{
						if (!exists(connection.getMetaData(), table.getName()))
						{
							// Cloned so that the registered schema's own Table objects are not
							// added to the new model.
							missing.addTable((Table) table.clone());
						}
					}
					if (missing.getTableCount() > 0)
					{
						// The flags neither drop tables first nor continue past an error, so a
						// failing statement propagates before the schema is marked done.
						platform.createTables(connection, missing, false, false);
						logger.info("Reporting tables created: {}", (Object) missing.getTables());
					}
				}
				catch (CloneNotSupportedException e)
				{
					throw new IllegalStateException(e);
				}
				// Reached only when nothing was thrown, so a schema that failed is tried again on
				// the next call.
				createdSchemas.add(schema);
			}
		}
	}

	private static boolean exists(DatabaseMetaData metaData, String table) throws SQLException
	{
		// Tries the name as written, then upper-cased, for databases that store unquoted names in
		// upper case. Example: orders is looked up as orders, then as ORDERS.
		for (String name : new String[] { table, table.toUpperCase(Locale.ROOT) })
		{
			try (ResultSet tables = metaData.getTables(null, null, name, new String[] { "TABLE" }))
			{
				if (tables.next())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pairs the public template description with the compiled report, the loader used to compile
	 * it (reused when filling) and the specification it came from (used for unregistering by
	 * identity).
	 */
	private static final class DeployedTemplate
	{
		private final ReportTemplate template;
		private final JasperReport report;
		private final ClassLoader loader;
		private final ReportTemplateSpecification specification;

		private DeployedTemplate(ReportTemplate template, JasperReport report, ClassLoader loader,
				ReportTemplateSpecification specification)
		{
			this.template = template;
			this.report = report;
			this.loader = loader;
			this.specification = specification;
		}
	}
}
