/*
 * Mutable bean carrying an activity's name, label, settings string and input and output locations
 * to an ActivityTemplateFactory.
 */
package com.g1.dcg.activity;

public class TemplateConfig
{
	private String name;
	private String label;
	/**
	 * Settings are kept as one unparsed string.
	 */
	private String settings;
	/**
	 * The arrays are stored and returned as given, not copied, so callers share them.
	 */
	private ActivityLocation[] inputLocations;
	private ActivityLocation[] outputLocations;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getSettings()
	{
		return settings;
	}

	public void setSettings(String settings)
	{
		this.settings = settings;
	}

	public ActivityLocation[] getInputLocations()
	{
		return inputLocations;
	}

	public void setInputLocations(ActivityLocation[] inputLocations)
	{
		this.inputLocations = inputLocations;
	}

	public ActivityLocation[] getOutputLocations()
	{
		return outputLocations;
	}

	public void setOutputLocations(ActivityLocation[] outputLocations)
	{
		this.outputLocations = outputLocations;
	}
}
