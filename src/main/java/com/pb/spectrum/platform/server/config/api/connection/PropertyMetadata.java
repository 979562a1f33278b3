/*
 * Immutable, serializable description of one configurable property. It holds a name, the property
 * type's class name, a value and readable text, all fixed at construction.
 */
package com.pb.spectrum.platform.server.config.api.connection;

import java.io.Serializable;

public class PropertyMetadata implements Serializable
{
	private final String name;
	private final String type;
	private final String value;
	private final String description;

	public PropertyMetadata(String name, String type, String value, String description)
	{
		this.name = name;
		this.type = type;
		this.value = value;
		this.description = description;
	}
}
