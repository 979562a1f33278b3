/*
 * Holds a location's id, location id and URL, each bound by JAXB as an XML attribute of whatever
 * element embeds it, since the class declares no root element.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class StreamDataSourceLocation implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String id;

	@XmlAttribute
	private String locationId;

	@XmlAttribute
	private String url;

	/**
	 * The id has a setter but no getter here, so it is read back only through JAXB field access.
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	public String getLocationId()
	{
		return locationId;
	}

	public void setLocationId(String locationId)
	{
		this.locationId = locationId;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
