/*
 * A serializable, cloneable result of a service call. It holds the service name, an error text,
 * ordered context values and result rows. The getters expose the live collections, setDataMaps
 * copies its list, and clone copies the collections and each row.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceResponse implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private String serviceName;
	/**
	 * Set by ServiceGatewayException.toResponse from the root cause of a failure.
	 */
	private String error;
	private Map<String, String> context = new LinkedHashMap<>();
	private List<DataMap> dataMaps = new ArrayList<>();

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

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

	/**
	 * Returns the live list, so callers can add rows here too, just as addDataMap does.
	 */
	public List<DataMap> getDataMaps()
	{
		return dataMaps;
	}

	public void setDataMaps(List<DataMap> dataMaps)
	{
		// A null argument becomes an empty list, so the rows are never null.
		this.dataMaps = dataMaps != null ? new ArrayList<>(dataMaps) : new ArrayList<>();
	}

	public void addDataMap(DataMap dataMap)
	{
		dataMaps.add(dataMap);
	}

	/**
	 * Starts from Object.clone, which copies the fields shallowly, then replaces the map and list
	 * so the copy shares no collection with the original.
	 */
	@Override
	public ServiceResponse clone()
	{
		try
		{
			ServiceResponse copy = (ServiceResponse) super.clone();
			copy.context = new LinkedHashMap<>(context);
			copy.dataMaps = new ArrayList<>(dataMaps.size());
			for (DataMap dataMap : dataMaps)
			{
				// Each row is cloned, and null entries stay null, so changing a copied row leaves
				// the original untouched.
				copy.dataMaps.add(dataMap != null ? (DataMap) dataMap.clone() : null);
			}
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// This class implements Cloneable, so this branch only guards the checked signature.
			throw new IllegalStateException(e);
		}
	}
}
