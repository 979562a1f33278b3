/*
 * One activity of a process flow as bound from XML: id, name, type, label, a settings string,
 * input and output locations, and optional join and split elements. activityId is the XML ID that
 * transition definitions refer to. templateConfig turns the name, label, settings and locations
 * into a new TemplateConfig for the activity framework. getInputs and getOutputs return the same
 * locations typed as ActivityInterfaceLocation, so callers can run cleanup on each one.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.ActivityLocation;
import com.g1.dcg.activity.TemplateConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessFlowActivityDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Marked as the XML ID, so a transition's from and to attributes resolve to this object by
	 * matching this value.
	 */
	@XmlID
	@XmlAttribute(required = true)
	private String activityId;

	@XmlAttribute(required = true)
	private String activityName;

	@XmlAttribute(required = true)
	private String type;

	@XmlAttribute
	private String label;

	/**
	 * Kept as an unparsed string and passed unchanged to TemplateConfig.
	 */
	@XmlElement
	private String settings;

	/**
	 * Read from location children inside an inputs wrapper element; it starts empty.
	 */
	@XmlElementWrapper(name = "inputs")
	@XmlElement(name = "location")
	private List<ConcreteActivityLocation<StreamDataSourceLocation>> inputs = new ArrayList<>();

	/**
	 * Read from location children inside an outputs wrapper element.
	 */
	@XmlElementWrapper(name = "outputs")
	@XmlElement(name = "location")
	private List<ConcreteActivityLocation<StreamDataSourceLocation>> outputs = new ArrayList<>();

	/**
	 * Optional; null when the XML has no join element, and likewise split below.
	 */
	@XmlElement
	private Join join;

	@XmlElement
	private Split split;

	public String getActivityId()
	{
		return activityId;
	}

	public String getActivityName()
	{
		return activityName;
	}

	public String getType()
	{
		return type;
	}

	public String getLabel()
	{
		return label;
	}

	public ActivityInterfaceLocation[] getInputs()
	{
		// Each call returns a new array, which shares the same location objects; a null list,
		// which JAXB could leave, gives an empty array.
		return (inputs != null) ? inputs.toArray(new ActivityInterfaceLocation[0]) : new ActivityInterfaceLocation[0];
	}

	public ActivityInterfaceLocation[] getOutputs()
	{
		return (outputs != null) ? outputs.toArray(new ActivityInterfaceLocation[0]) : new ActivityInterfaceLocation[0];
	}

	public Join getJoin()
	{
		return join;
	}

	public Split getSplit()
	{
		return split;
	}

	/**
	 * Builds a new TemplateConfig on each call; its location arrays point to the same objects, so
	 * an override set through setLocation shows up in later configs until cleanup runs.
	 */
	public TemplateConfig templateConfig()
	{
		TemplateConfig config = new TemplateConfig();
		config.setName(activityName);
		config.setLabel(label);
		config.setSettings(settings);
		config.setInputLocations((inputs != null) ? inputs.toArray(new ActivityLocation[0]) : new ActivityLocation[0]);
		config.setOutputLocations((outputs != null) ? outputs.toArray(new ActivityLocation[0]) : new ActivityLocation[0]);
		return config;
	}

	/**
	 * Join settings for an activity; joinType is an attribute of the join element.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Join implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@XmlAttribute
		private String joinType;

		public String getJoinType()
		{
			return joinType;
		}
	}

	/**
	 * Split settings for an activity; splitType is an attribute of the split element.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Split implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@XmlAttribute
		private String splitType;

		public String getSplitType()
		{
			return splitType;
		}
	}
}
