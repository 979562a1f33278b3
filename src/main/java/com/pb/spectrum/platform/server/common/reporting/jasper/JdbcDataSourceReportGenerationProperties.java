/*
 * A mutable bean carrying a report's label, template name, data source, parameters and output
 * format. The label has no getter and appears only in toString.
 */
package com.pb.spectrum.platform.server.common.reporting.jasper;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * What a report is generated from: the template, the data source it reads, its parameters and the output format.
 */
public class JdbcDataSourceReportGenerationProperties
{
	private String reportLabel;
	private String reportTemplateName;
	private DataSource dataSource;
	/**
	 * Never null: it starts empty, and setParameters replaces null with a new empty map. The
	 * getter returns the live map, so callers can add parameters through it.
	 */
	private Map<String, Object> parameters = new HashMap<>();
	private String outputFormat;

	public void setReportLabel(String reportLabel)
	{
		this.reportLabel = reportLabel;
	}

	public String getReportTemplateName()
	{
		return reportTemplateName;
	}

	public void setReportTemplateName(String reportTemplateName)
	{
		this.reportTemplateName = reportTemplateName;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public Map<String, Object> getParameters()
	{
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters)
	{
		this.parameters = parameters != null ? parameters : new HashMap<>();
	}

	public String getOutputFormat()
	{
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat)
	{
		this.outputFormat = outputFormat;
	}

	@Override
	public String toString()
	{
		// Leaves out the data source. Parameter values are printed through their own toString.
		return "JdbcDataSourceReportGenerationProperties[label=" + reportLabel + ", template=" + reportTemplateName
				+ ", format=" + outputFormat + ", parameters=" + parameters + "]";
	}
}
