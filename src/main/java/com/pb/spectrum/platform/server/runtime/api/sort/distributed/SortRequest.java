/*
 * An immutable, serializable description of one distributed sort. It holds an id, the request and
 * response URLs, the sort columns, a sorter count, a server id and a multiplier, all set once in
 * the constructor.
 */
package com.pb.spectrum.platform.server.runtime.api.sort.distributed;

import com.g1.dcg.stage.sort.SortColumn;

import java.io.Serializable;
import java.net.URL;

public class SortRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final URL requestUrl;
	private final URL responseUrl;
	private final SortColumn[] sortColumns;
	private final int numSorters;
	private final String serverId;
	private final double mainNodeMultiplier;

	public SortRequest(String id, URL requestUrl, URL responseUrl, SortColumn[] sortColumns, int numSorters,
			String serverId, double mainNodeMultiplier)
	{
		this.id = id;
		this.requestUrl = requestUrl;
		this.responseUrl = responseUrl;
		// The array is stored as passed and returned as is by the getter, so changing its elements
		// changes this request.
		this.sortColumns = sortColumns;
		this.numSorters = numSorters;
		this.serverId = serverId;
		this.mainNodeMultiplier = mainNodeMultiplier;
	}

	public String getId()
	{
		return id;
	}

	public URL getRequestUrl()
	{
		return requestUrl;
	}

	public URL getResponseUrl()
	{
		return responseUrl;
	}

	public SortColumn[] getSortColumns()
	{
		return sortColumns;
	}

	public int getNumSorters()
	{
		return numSorters;
	}

	public String getServerId()
	{
		return serverId;
	}

	public double getMainNodeMultiplier()
	{
		return mainNodeMultiplier;
	}
}
