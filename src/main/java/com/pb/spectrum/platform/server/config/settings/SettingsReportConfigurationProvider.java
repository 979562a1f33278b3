package com.pb.spectrum.platform.server.config.settings;

import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;

/**
 * The system report configuration, from the settings: report.output.format is the output format of a report whose
 * definition names none (pdf, html or csv).
 */
public class SettingsReportConfigurationProvider implements ReportConfigurationProvider
{
	private String defaultOutputFormat = "pdf";

	public void setDefaultOutputFormat(String defaultOutputFormat)
	{
		this.defaultOutputFormat = defaultOutputFormat;
	}

	@Override
	public ReportConfiguration getSystemReportConfiguration()
	{
		ReportConfiguration configuration = new ReportConfiguration();
		configuration.setDefaultOutputFormat(defaultOutputFormat);
		return configuration;
	}
}
