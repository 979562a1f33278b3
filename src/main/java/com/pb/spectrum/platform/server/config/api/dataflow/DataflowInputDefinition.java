/*
 * Serializable, JAXB-bound entry point of a dataflow: a stage id, a required label, a required
 * output port whose channel links it into the flow, and the field schema. The values come only
 * from unmarshalling.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.g1.dcg.stage.metadata.Schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowInputDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String stageId;

	@XmlAttribute(required = true)
	private String label;

	@XmlElement(required = true)
	private DataflowOutputPortDefinition outputPort;

	/** the fields of the port: <schema><field name="..."/></schema> */
	@XmlElement
	private Schema schema;

	public String getStageId()
	{
		return stageId;
	}

	public String getLabel()
	{
		return label;
	}

	public DataflowOutputPortDefinition getOutputPort()
	{
		return outputPort;
	}

	public Schema getSchema()
	{
		return schema;
	}
}
