/*
 * Root of a dataflow XML document, also serializable as the in-memory dataflow. The collection
 * getters recreate null collections and return the live ones. getInput finds an input by stage id,
 * and getChannels derives the dataflow's channels by walking every input, stage port and output,
 * keeping one channel per id.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataflow")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowVersionDefinition implements Version, Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String name;

	/**
	 * Defaults to Job when the XML has no type attribute.
	 */
	@XmlAttribute
	private DataflowType type = DataflowType.Job;

	/**
	 * Has no annotation, so it is bound as an element using JAXB's default map form.
	 */
	private Map<String, String> properties = new HashMap<>();

	/**
	 * The LinkedHashSet keeps options, like stages, in the order they appear in the XML.
	 */
	@XmlElementWrapper(name = "options")
	@XmlElement(name = "option")
	private Set<DataflowOption> options = new LinkedHashSet<>();

	@XmlElementWrapper(name = "inputs")
	@XmlElement(name = "input")
	private List<DataflowInputDefinition> inputs = new ArrayList<>();

	@XmlElementWrapper(name = "outputs")
	@XmlElement(name = "output")
	private List<DataflowOutputDefinition> outputs = new ArrayList<>();

	@XmlElementWrapper(name = "stages")
	@XmlElement(name = "stage")
	private Set<DataflowStageDefinition> stages = new LinkedHashSet<>();

	@XmlElementWrapper(name = "reports")
	@XmlElement(name = "report")
	private List<DataflowReportDefinition> reports = new ArrayList<>();

	@XmlElement
	private ReportConfiguration reportConfiguration;

	@XmlElementWrapper(name = "notifications")
	@XmlElement(name = "notification")
	private List<NotificationDefinition> notifications = new ArrayList<>();

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public DataflowType getType()
	{
		return type;
	}

	public Map<String, String> getProperties()
	{
		if (properties == null)
		{
			properties = new HashMap<>();
		}
		return properties;
	}

	public Set<DataflowOption> getOptions()
	{
		if (options == null)
		{
			options = new LinkedHashSet<>();
		}
		return options;
	}

	public List<DataflowInputDefinition> getInputs()
	{
		if (inputs == null)
		{
			inputs = new ArrayList<>();
		}
		return inputs;
	}

	public DataflowInputDefinition getInput(String stageId)
	{
		for (DataflowInputDefinition input : getInputs())
		{
			// A null stageId never matches, not even an input whose stage id is also null. The
			// first match in list order is returned.
			if (stageId != null && stageId.equals(input.getStageId()))
			{
				return input;
			}
		}
		return null;
	}

	public List<DataflowOutputDefinition> getOutputs()
	{
		if (outputs == null)
		{
			outputs = new ArrayList<>();
		}
		return outputs;
	}

	public Set<DataflowStageDefinition> getStages()
	{
		if (stages == null)
		{
			stages = new LinkedHashSet<>();
		}
		return stages;
	}

	public Set<DataflowChannelDefinition> getChannels()
	{
		// Keying by channel id in a LinkedHashMap keeps a channel that is referenced from both
		// ends only once. The result follows first-seen order: inputs, then each stage's input
		// ports and output ports, then outputs.
		Map<String, DataflowChannelDefinition> channels = new LinkedHashMap<>();
		for (DataflowInputDefinition input : getInputs())
		{
			// Inputs without an output port, and outputs without an input port, are skipped rather
			// than dereferenced.
			if (input.getOutputPort() != null)
			{
				addChannel(channels, input.getOutputPort().getChannel());
			}
		}
		for (DataflowStageDefinition stage : getStages())
		{
			for (DataflowInputPortDefinition port : stage.getInputPorts())
			{
				addChannel(channels, port.getChannel());
			}
			for (DataflowOutputPortDefinition port : stage.getOutputPorts())
			{
				addChannel(channels, port.getChannel());
			}
		}
		for (DataflowOutputDefinition output : getOutputs())
		{
			if (output.getInputPort() != null)
			{
				addChannel(channels, output.getInputPort().getChannel());
			}
		}
		// Each call returns a new set. Changing the set does not alter this definition, though the
		// channel objects inside it are shared.
		return new LinkedHashSet<>(channels.values());
	}

	private static void addChannel(Map<String, DataflowChannelDefinition> channels, DataflowChannelDefinition channel)
	{
		if (channel != null && channel.getChannelId() != null)
		{
			// putIfAbsent keeps the first channel object seen for an id, and later objects with
			// the same id are ignored even if their transformers differ. For example, an input's
			// port and a stage port that both carry channel c1 produce one entry, the input's
			// object. Channels that are null or have no id are dropped.
			channels.putIfAbsent(channel.getChannelId(), channel);
		}
	}

	public List<DataflowReportDefinition> getReports()
	{
		if (reports == null)
		{
			reports = new ArrayList<>();
		}
		return reports;
	}

	public ReportConfiguration getReportConfiguration()
	{
		return reportConfiguration;
	}

	public List<NotificationDefinition> getNotifications()
	{
		if (notifications == null)
		{
			notifications = new ArrayList<>();
		}
		return notifications;
	}
}
