/*
 * Wraps one driver URL string, which JAXB binds as the text content of its element because the
 * field carries @XmlValue; DataSourceDriver keeps these in its driverURLs list.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceDriverURL implements Serializable
{
	@XmlValue
	private String url;

	/**
	 * Used only by JAXB when it reads a driverURL element.
	 */
	private DataSourceDriverURL()
	{
	}

	public DataSourceDriverURL(String url)
	{
		this.url = url;
	}

	public String getURL()
	{
		return url;
	}
}
