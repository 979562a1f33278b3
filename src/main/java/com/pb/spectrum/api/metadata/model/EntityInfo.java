package com.pb.spectrum.api.metadata.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names an entity (a table, a file...) of a connection's schema; equal by value.
 */
public class EntityInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String schema;
	private final String name;

	public EntityInfo(String schema, String name)
	{
		this.schema = schema;
		this.name = name;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof EntityInfo))
		{
			return false;
		}
		EntityInfo other = (EntityInfo) obj;
		return Objects.equals(schema, other.schema) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(schema, name);
	}
}
