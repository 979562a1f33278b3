/*
 * One stage of a dataflow as it is stored in XML and passed around in serialized form. It holds
 * identity attributes, execution settings, an options map, input and output ports, and an optional
 * nested child dataflow. A copy constructor duplicates a stage with its own options map and port
 * lists. After unmarshalling, the stage takes its owning dataflow's name when none was given. The
 * collection getters recreate null collections, so callers always get live, mutable ones.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowStageDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(required = true)
	private String stageId;

	@XmlAttribute(required = true)
	private String stageName;

	@XmlAttribute
	private String label;

	@XmlAttribute
	private String dataflow;

	/**
	 * JAXB leaves this initial value in place when the attribute is absent, so the default is one
	 * instance.
	 */
	@XmlAttribute
	private int numInstances = 1;

	@XmlAttribute
	private String tablespaceId;

	@XmlAttribute
	private boolean distributed;

	@XmlAttribute
	private String groupFieldName;

	@XmlAttribute
	private int batchSize;

	@XmlElement
	private String settings;

	/**
	 * Has no annotation, so it is bound as an element using JAXB's default map form.
	 */
	private Map<String, String> options = new HashMap<>();

	@XmlElementWrapper(name = "inputPorts")
	@XmlElement(name = "inputPort")
	private List<DataflowInputPortDefinition> inputPorts = new ArrayList<>();

	@XmlElementWrapper(name = "outputPorts")
	@XmlElement(name = "outputPort")
	private List<DataflowOutputPortDefinition> outputPorts = new ArrayList<>();

	@XmlElement(name = "childDataflow")
	private DataflowVersionDefinition childDataflowVersionDefinition;

	/**
	 * This private no-argument constructor is used by JAXB. All other code must provide a stage id
	 * and name.
	 */
	private DataflowStageDefinition()
	{
	}

	public DataflowStageDefinition(String stageId, String stageName)
	{
		this.stageId = stageId;
		this.stageName = stageName;
	}

	public DataflowStageDefinition(DataflowStageDefinition other)
	{
		this.stageId = other.stageId;
		this.stageName = other.stageName;
		this.label = other.label;
		this.dataflow = other.dataflow;
		this.numInstances = other.numInstances;
		this.tablespaceId = other.tablespaceId;
		this.distributed = other.distributed;
		this.groupFieldName = other.groupFieldName;
		this.batchSize = other.batchSize;
		this.settings = other.settings;
		// The options map and port lists are new containers, but they hold the same port objects,
		// and the child dataflow is shared. Changing a port or the child through the copy
		// therefore also changes the original.
		this.options = new HashMap<>(other.getOptions());
		this.inputPorts = new ArrayList<>(other.getInputPorts());
		this.outputPorts = new ArrayList<>(other.getOutputPorts());
		this.childDataflowVersionDefinition = other.childDataflowVersionDefinition;
	}

	/**
	 * JAXB calls this after it unmarshals the stage. If the enclosing object is a dataflow and no
	 * dataflow attribute was given, the stage takes that dataflow's name. For example, a stage
	 * inside a dataflow named Geocode that has no attribute of its own reports Geocode from
	 * getDataflowLabel.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent)
	{
		if (dataflow == null && parent instanceof DataflowVersionDefinition)
		{
			dataflow = ((DataflowVersionDefinition) parent).getName();
		}
	}

	public String getStageId()
	{
		return stageId;
	}

	public String getStageName()
	{
		return stageName;
	}

	public void setStageName(String stageName)
	{
		this.stageName = stageName;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setDataflow(String dataflow)
	{
		this.dataflow = dataflow;
	}

	/**
	 * Returns the dataflow attribute, which afterUnmarshal may have filled from the parent.
	 */
	public String getDataflowLabel()
	{
		return dataflow;
	}

	public int getNumInstances()
	{
		return numInstances;
	}

	public String getTablespaceId()
	{
		return tablespaceId;
	}

	public boolean isDistributed()
	{
		return distributed;
	}

	public void setDistributed(boolean distributed)
	{
		this.distributed = distributed;
	}

	public String getGroupFieldName()
	{
		return groupFieldName;
	}

	public int getBatchSize()
	{
		return batchSize;
	}

	public String getSettings()
	{
		return settings;
	}

	public void setSettings(String settings)
	{
		this.settings = settings;
	}

	public Map<String, String> getOptions()
	{
		if (options == null)
		{
			options = new HashMap<>();
		}
		return options;
	}

	public void setOptions(Map<String, String> options)
	{
		// Stores a copy, so later changes to the caller's map do not leak in; null becomes an
		// empty map.
		this.options = (options != null) ? new HashMap<>(options) : new HashMap<>();
	}

	public List<DataflowInputPortDefinition> getInputPorts()
	{
		if (inputPorts == null)
		{
			inputPorts = new ArrayList<>();
		}
		return inputPorts;
	}

	public void setInputPorts(List<DataflowInputPortDefinition> inputPorts)
	{
		// Unlike setOptions, this stores the list it is given rather than a copy. Null is
		// tolerated because getInputPorts recreates the list.
		this.inputPorts = inputPorts;
	}

	public List<DataflowOutputPortDefinition> getOutputPorts()
	{
		if (outputPorts == null)
		{
			outputPorts = new ArrayList<>();
		}
		return outputPorts;
	}

	public void setOutputPorts(List<DataflowOutputPortDefinition> outputPorts)
	{
		this.outputPorts = outputPorts;
	}

	public DataflowVersionDefinition getChildDataflowVersionDefinition()
	{
		return childDataflowVersionDefinition;
	}
}
