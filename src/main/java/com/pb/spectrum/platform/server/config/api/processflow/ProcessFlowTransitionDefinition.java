/*
 * A transition between two activities of a process flow, with an id, a type, an optional condition
 * and its two end points. Through @XmlIDREF, JAXB resolves the from and to attributes to the
 * ProcessFlowActivityDefinition objects whose activityId matches.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessFlowTransitionDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String id;

	/**
	 * Written in XML as the type attribute.
	 */
	@XmlAttribute(name = "type")
	private String transitionType;

	/**
	 * Kept as an uninterpreted string; nothing in this class evaluates it.
	 */
	@XmlAttribute
	private String condition;

	/**
	 * The attribute holds an activityId; JAXB replaces it with the matching activity object when
	 * the whole document is unmarshalled.
	 */
	@XmlIDREF
	@XmlAttribute(name = "from", required = true)
	private ProcessFlowActivityDefinition fromActivity;

	@XmlIDREF
	@XmlAttribute(name = "to", required = true)
	private ProcessFlowActivityDefinition toActivity;

	public String getId()
	{
		return id;
	}

	public String getTransitionType()
	{
		return transitionType;
	}

	public String getCondition()
	{
		return condition;
	}

	public ProcessFlowActivityDefinition getFromActivity()
	{
		return fromActivity;
	}

	public ProcessFlowActivityDefinition getToActivity()
	{
		return toActivity;
	}
}
