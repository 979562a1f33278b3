/*
 * Serializable, JAXB-bound report attached to a dataflow. The id, template name, label, output
 * format and tablespace are attributes, and string parameters sit in a map. The values come only
 * from unmarshalling.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowReportDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String reportId;

	@XmlAttribute
	private String reportTemplateName;

	@XmlAttribute
	private String label;

	@XmlAttribute
	private String outputFormat;

	@XmlAttribute
	private String tablespaceId;

	/**
	 * Has no annotation, so it is bound as an element using JAXB's default map form of entry, key
	 * and value.
	 */
	private Map<String, String> parameters = new HashMap<>();

	public String getReportId()
	{
		return reportId;
	}

	public String getReportTemplateName()
	{
		return reportTemplateName;
	}

	public String getLabel()
	{
		return label;
	}

	public String getOutputFormat()
	{
		return outputFormat;
	}

	public String getTablespaceId()
	{
		return tablespaceId;
	}

	public Map<String, String> getParameters()
	{
		// If the map is null it is recreated, so callers always get a live map they can fill.
		if (parameters == null)
		{
			parameters = new HashMap<>();
		}
		return parameters;
	}
}
