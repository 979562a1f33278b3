/*
 * Serializable, JAXB-bound exit point of a dataflow: a stage id, a required label, a required
 * input port whose channel connects it to the flow, and the field schema. The values come only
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
public class DataflowOutputDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String stageId;

	@XmlAttribute(required = true)
	private String label;

	@XmlElement(required = true)
	private DataflowInputPortDefinition inputPort;

	/** the fields of the port: <schema><field name="..."/></schema> */
	@XmlElement
	private Schema schema;

	public String getLabel()
	{
		return label;
	}

	public DataflowInputPortDefinition getInputPort()
	{
		return inputPort;
	}

	public Schema getSchema()
	{
		return schema;
	}
}
