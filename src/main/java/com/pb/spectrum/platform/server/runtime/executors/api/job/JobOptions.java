/*
 * Gathers the settings of one job run: named dataflow options, plus two maps from stage label to
 * StreamLocation, one for locations and one for schemas. Adding under a label that is already
 * present replaces that label's entry. The notification addresses are held as given, and toString
 * lists all four fields.
 */
package com.pb.spectrum.platform.server.runtime.executors.api.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The options of one job run: dataflow options, stage location and schema overrides (by stage label)
 * and additional notification addresses. Maps are never null: a null map given to a setter reads as empty.
 */
public class JobOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * setDataflowOptions copies the given map, so later changes to the caller's map do not reach
	 * these options; the getter returns the live map, so changes made through it do.
	 */
	private Map<String, String> dataflowOptions = new HashMap<String, String>();
	/**
	 * LinkedHashMap keeps stage labels in the order they were first added, and getLocationNames
	 * iterates them in that order. Adding a label again replaces its location without moving it.
	 */
	private Map<String, StreamLocation> locations = new LinkedHashMap<String, StreamLocation>();
	private Map<String, StreamLocation> locationSchemas = new LinkedHashMap<String, StreamLocation>();
	/**
	 * Unlike the maps, this stays null until set and is stored as given, without a copy.
	 */
	private List<String> notificationAddresses;

	public Map<String, String> getDataflowOptions()
	{
		return dataflowOptions;
	}

	public void setDataflowOptions(Map<String, String> dataflowOptions)
	{
		this.dataflowOptions = dataflowOptions != null
				? new HashMap<String, String>(dataflowOptions)
				: new HashMap<String, String>();
	}

	public void setDataflowOption(String name, String value)
	{
		dataflowOptions.put(name, value);
	}

	public void addLocation(String stageLabel, StreamLocation location)
	{
		locations.put(stageLabel, location);
	}

	public StreamLocation getLocation(String stageLabel)
	{
		return locations.get(stageLabel);
	}

	public Set<String> getLocationNames()
	{
		// Returns the live key view, so removing a name through it also removes that location.
		return locations.keySet();
	}

	public void addLocationSchema(String stageLabel, StreamLocation location)
	{
		locationSchemas.put(stageLabel, location);
	}

	public StreamLocation getLocationSchema(String stageLabel)
	{
		return locationSchemas.get(stageLabel);
	}

	public List<String> getNotificationAddresses()
	{
		return notificationAddresses;
	}

	public void setNotificationAddresses(List<String> notificationAddresses)
	{
		this.notificationAddresses = notificationAddresses;
	}

	@Override
	public String toString()
	{
		return "JobOptions [dataflowOptions=" + dataflowOptions + ", locations=" + locations + ", locationSchemas="
				+ locationSchemas + ", notificationAddresses=" + notificationAddresses + "]";
	}
}
