/*
 * Binds the root element reportConfiguration, whose one child element, read by field access, gives
 * the default output format; a document without it leaves the value null.
 */
package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportConfiguration implements Serializable
{
	private String defaultOutputFormat;

	public String getDefaultOutputFormat()
	{
		return defaultOutputFormat;
	}

	public void setDefaultOutputFormat(String defaultOutputFormat)
	{
		this.defaultOutputFormat = defaultOutputFormat;
	}
}
