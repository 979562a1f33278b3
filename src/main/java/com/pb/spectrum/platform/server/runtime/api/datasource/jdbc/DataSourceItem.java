package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.Objects;

/**
 * An item found by browsing a data source: a table (type 0), view (1), schema (3) or folder (4), with the
 * path that names it.
 */
public class DataSourceItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String url;
	private final String name;
	private final int type;

	public DataSourceItem(String url, String name, int type)
	{
		this.url = url;
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof DataSourceItem))
		{
			return false;
		}
		DataSourceItem that = (DataSourceItem) o;
		return type == that.type && Objects.equals(url, that.url) && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(url, name, type);
	}

	@Override
	public String toString()
	{
		return name + " (" + url + ")";
	}
}
