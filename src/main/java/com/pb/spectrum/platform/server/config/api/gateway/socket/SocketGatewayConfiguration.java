/*
 * Immutable socket gateway settings: a maximum pool size and a backlog, both ints. JAXB binds them
 * through the fields; the private constructor exists only for JAXB.
 */
package com.pb.spectrum.platform.server.config.api.gateway.socket;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "socketGatewayConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SocketGatewayConfiguration implements Serializable
{
	/** 0 means unbounded */
	private int maximumPoolSize;

	/**
	 * Stored as given; the class places no range on it.
	 */
	private int backlog;

	/**
	 * No-argument constructor for JAXB only; code passes both values to the public constructor.
	 */
	private SocketGatewayConfiguration()
	{
	}

	public SocketGatewayConfiguration(int maximumPoolSize, int backlog)
	{
		this.maximumPoolSize = maximumPoolSize;
		this.backlog = backlog;
	}

	public int getMaximumPoolSize()
	{
		return maximumPoolSize;
	}

	public int getBacklog()
	{
		return backlog;
	}
}
