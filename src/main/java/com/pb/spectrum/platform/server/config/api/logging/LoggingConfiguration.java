/*
 * Immutable log name and level pair, both strings. JAXB binds it through its fields from a
 * loggingConfiguration element.
 */
package com.pb.spectrum.platform.server.config.api.logging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "loggingConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoggingConfiguration implements Serializable
{
	private String logName;

	private String level;

	/**
	 * No-argument constructor needed only by JAXB.
	 */
	private LoggingConfiguration()
	{
	}

	/**
	 * Stores the level string as given without checking it.
	 */
	public LoggingConfiguration(String logName, String level)
	{
		this.logName = logName;
		this.level = level;
	}

	public String getLogName()
	{
		return logName;
	}

	public String getLevel()
	{
		return level;
	}
}
