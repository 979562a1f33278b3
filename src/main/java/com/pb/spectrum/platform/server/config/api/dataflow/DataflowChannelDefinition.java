/*
 * One channel of a dataflow, identified by a required id attribute. It carries field transformers
 * from repeated fieldTransformer elements and is serializable and JAXB-bound through its fields.
 * DataflowVersionDefinition gathers these objects from ports and removes duplicates by id.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowChannelDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "id", required = true)
	private String channelId;

	@XmlElement(name = "fieldTransformer")
	private List<FieldTransformerDefinition> fieldTransformers = new ArrayList<>();

	/**
	 * This private no-argument constructor exists for JAXB. Any other code must supply a channel
	 * id.
	 */
	private DataflowChannelDefinition()
	{
	}

	public DataflowChannelDefinition(String channelId)
	{
		this.channelId = channelId;
	}

	public String getChannelId()
	{
		return channelId;
	}

	public List<FieldTransformerDefinition> getFieldTransformers()
	{
		// If the list is null it is recreated, so callers always get a live, mutable list to add
		// transformers to.
		if (fieldTransformers == null)
		{
			fieldTransformers = new ArrayList<>();
		}
		return fieldTransformers;
	}
}
