/*
 * Wraps a field type name, which Field.setType stores as its type.
 */
package com.g1.dcg.stage.metadata;

public class ConcreteFieldType
{
	private final String name;

	public ConcreteFieldType(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
