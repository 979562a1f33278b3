/*
 * JAXB root holding a stage's name plus wrapped lists of input ports, output ports and options.
 * The list getters replace a null list with an empty one, so callers can iterate without checks.
 * checkEquivalent drives comparison: it pairs ports by index through portsEquivalent and
 * Port.checkEquivalent, then compares option names as sets. The name attribute takes no part.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ports, schemas and options of a stage, read by JAXB from the stage's interface XML
 * (see StageInterface-1.2.xsd beside this class).
 */
@XmlRootElement(name = "stageInterface")
@XmlAccessorType(XmlAccessType.FIELD)
public class StageInterface implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "name")
	private String name;

	@XmlElementWrapper(name = "inputPorts")
	@XmlElement(name = "port")
	private List<Port> inputPorts = new ArrayList<Port>();

	@XmlElementWrapper(name = "outputPorts")
	@XmlElement(name = "port")
	private List<Port> outputPorts = new ArrayList<Port>();

	@XmlElementWrapper(name = "options")
	@XmlElement(name = "option")
	private List<Option> options = new ArrayList<Option>();

	public void setName(String name)
	{
		this.name = name;
	}

	public List<Port> getInputPorts()
	{
		// Replaced with an empty list when null; the same list is returned from then on, so
		// additions made through it are kept.
		if (inputPorts == null)
		{
			inputPorts = new ArrayList<Port>();
		}
		return inputPorts;
	}

	public List<Port> getOutputPorts()
	{
		if (outputPorts == null)
		{
			outputPorts = new ArrayList<Port>();
		}
		return outputPorts;
	}

	public List<Option> getOptions()
	{
		if (options == null)
		{
			options = new ArrayList<Option>();
		}
		return options;
	}

	public Port getInputPort(String name)
	{
		for (Port port : getInputPorts())
		{
			// Exact, untrimmed match, unlike checkEquivalent; the first port with the name wins,
			// and null is returned when no port has it.
			if (port.getName() != null && port.getName().equals(name))
			{
				return port;
			}
		}
		return null;
	}

	/**
	 * Whether the other interface has the same ports (by position, name and field types) and the same options.
	 */
	public boolean checkEquivalent(StageInterface other)
	{
		// A null interface is never equivalent.
		if (other == null)
		{
			return false;
		}
		return portsEquivalent(getInputPorts(), other.getInputPorts())
				&& portsEquivalent(getOutputPorts(), other.getOutputPorts())
				&& optionNames().equals(other.optionNames());
	}

	private static boolean portsEquivalent(List<Port> ports, List<Port> otherPorts)
	{
		// Order matters: inputs a,b against b,a fail at index 0 even though both sides hold the
		// same ports.
		if (ports.size() != otherPorts.size())
		{
			return false;
		}
		for (int i = 0; i < ports.size(); i++)
		{
			if (!ports.get(i).checkEquivalent(otherPorts.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	private Set<String> optionNames()
	{
		// A set, so option order, duplicates and default values do not affect equivalence.
		Set<String> names = new HashSet<String>();
		for (Option option : getOptions())
		{
			names.add(option.getName());
		}
		return names;
	}
}
