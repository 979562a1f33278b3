/*
 * Equality and hashing both use the factory class and the name, so the type works as a hash key.
 */
package com.pb.spectrum.api.metadata.connection;

import java.io.Serializable;
import java.util.Objects;

/**
 * The type of a resource connection: its factory class and its name; equal by value.
 */
public class ResourceConnectionType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String connectionFactoryClass;
	private String name;

	public ResourceConnectionType(String connectionFactoryClass, String name)
	{
		this.connectionFactoryClass = connectionFactoryClass;
		this.name = name;
	}

	public String getConnectionFactoryClass()
	{
		return connectionFactoryClass;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Same instance is equal at once, without comparing fields.
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof ResourceConnectionType))
		{
			return false;
		}
		ResourceConnectionType other = (ResourceConnectionType) obj;
		// Objects.equals makes null fields compare equal to null, so two types with a null name
		// and the same class are equal.
		return Objects.equals(connectionFactoryClass, other.connectionFactoryClass) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(connectionFactoryClass, name);
	}

	@Override
	public String toString()
	{
		// For example, factory class "a.B" and name "jdbc" give "jdbc (a.B)".
		return name + " (" + connectionFactoryClass + ")";
	}
}
