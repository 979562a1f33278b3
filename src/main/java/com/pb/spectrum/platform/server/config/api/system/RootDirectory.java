/*
 * Binds the root element rootDirectory, whose path child element can only be read; the private
 * constructor leaves creation to JAXB.
 */
package com.pb.spectrum.platform.server.config.api.system;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rootDirectory")
@XmlAccessorType(XmlAccessType.FIELD)
public class RootDirectory implements Serializable
{
	private String path;

	private RootDirectory()
	{
	}

	public String getPath()
	{
		return path;
	}
}
