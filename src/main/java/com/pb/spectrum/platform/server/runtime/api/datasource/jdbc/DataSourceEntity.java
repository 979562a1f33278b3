package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of a table (type 0) or view (type 1): its name and fields.
 */
public class DataSourceEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final int type;
	private final List<JdbcField> fields;

	public DataSourceEntity(String name, int type, List<JdbcField> fields)
	{
		this.name = name;
		this.type = type;
		this.fields = fields != null ? new ArrayList<>(fields) : new ArrayList<>();
	}

	public List<JdbcField> getFields()
	{
		return fields;
	}
}
