/*
 * Mutable file server connection with a name and a URL. JAXB binds it through its fields from a
 * fileServerConnection element, and the implicit public constructor lets code build and fill one
 * through its setters.
 */
package com.pb.spectrum.platform.server.config.api.fileserver;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fileServerConnection")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileServerConnection implements Serializable
{
	private String name;

	private String url;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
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
