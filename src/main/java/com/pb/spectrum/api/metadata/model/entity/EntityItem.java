package com.pb.spectrum.api.metadata.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of an entity: its name and the names of its fields, in order.
 */
public class EntityItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<String> fieldNames;

	public EntityItem(String name, List<String> fieldNames)
	{
		this.name = name;
		this.fieldNames = new ArrayList<>(fieldNames);
	}
}
