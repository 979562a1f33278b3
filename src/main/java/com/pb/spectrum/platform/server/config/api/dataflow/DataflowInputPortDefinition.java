/*
 * Serializable, JAXB-bound input port. The id, name and label map to attributes, and the channel
 * that feeds the port maps to a nested element.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowInputPortDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String portId;

	@XmlAttribute
	private String portName;

	@XmlAttribute
	private String label;

	@XmlElement
	private DataflowChannelDefinition channel;

	public String getPortId()
	{
		return portId;
	}

	public void setPortId(String portId)
	{
		this.portId = portId;
	}

	public String getPortName()
	{
		return portName;
	}

	public void setPortName(String portName)
	{
		this.portName = portName;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * May be null when no channel is attached; DataflowVersionDefinition.getChannels skips such
	 * ports.
	 */
	public DataflowChannelDefinition getChannel()
	{
		return channel;
	}

	public void setChannel(DataflowChannelDefinition channel)
	{
		this.channel = channel;
	}
}
