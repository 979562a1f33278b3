package com.pb.spectrum.platform.server.common.reporting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A registered report template: its name, its type and the tables of the reporting database it reads.
 */
public class ReportTemplate
{
	private final String name;
	private final ReportType type;
	private final List<String> tablenames;

	public ReportTemplate(String name, ReportType type, List<String> tablenames)
	{
		this.name = name;
		this.type = type;
		this.tablenames = tablenames != null ? Collections.unmodifiableList(new ArrayList<>(tablenames))
				: Collections.emptyList();
	}

	public ReportType getType()
	{
		return type;
	}

	public List<String> getTablenames()
	{
		return tablenames;
	}
}
