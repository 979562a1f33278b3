/*
 * A serializable request naming a service. It carries context values, options and rows of DataMap
 * records. Both maps keep insertion order. The setters that take a map or list copy it, and a null
 * argument becomes an empty collection. The getters return the live collections.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String serviceName;
	/**
	 * A LinkedHashMap, so values come back in the order they were put.
	 */
	private Map<String, String> context = new LinkedHashMap<>();
	private Map<String, String> options = new LinkedHashMap<>();
	private List<DataMap> dataMaps = new ArrayList<>();

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * Returns the live map, so a caller's changes alter this request.
	 */
	public Map<String, String> getContext()
	{
		return context;
	}

	public String getContext(String name)
	{
		return context.get(name);
	}

	public void setContext(String name, String value)
	{
		context.put(name, value);
	}

	public Map<String, String> getOptions()
	{
		return options;
	}

	public void setOptions(Map<String, String> options)
	{
		// Copies the map, so later changes by the caller do not reach this request.
		this.options = options != null ? new LinkedHashMap<>(options) : new LinkedHashMap<>();
	}

	public void setOption(String name, String value)
	{
		options.put(name, value);
	}

	public List<DataMap> getDataMaps()
	{
		return dataMaps;
	}

	public void setDataMaps(List<DataMap> dataMaps)
	{
		// Copies the list itself, but the DataMap rows inside are shared with the caller.
		this.dataMaps = dataMaps != null ? new ArrayList<>(dataMaps) : new ArrayList<>();
	}

	/**
	 * Unions the keys of all rows in first-seen order. For example, rows {a,b} and {b,c} give [a,
	 * b, c]. No rows give an empty set.
	 */
	public Set<String> getColumnNames()
	{
		Set<String> names = new LinkedHashSet<>();
		for (DataMap dataMap : dataMaps)
		{
			names.addAll(dataMap.keySet());
		}
		return names;
	}

	@Override
	public String toString()
	{
		// Prints only the context keys and the row count, not the context values or the rows.
		return "ServiceRequest[service=" + serviceName + ", context=" + context.keySet() + ", options=" + options
				+ ", rows=" + dataMaps.size() + "]";
	}
}
