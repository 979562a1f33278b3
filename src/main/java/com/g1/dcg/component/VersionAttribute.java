/*
 * Immutable label and value pair listed as an attribute of a VersionInfo.
 */
package com.g1.dcg.component;

import java.io.Serializable;

public class VersionAttribute implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String label;
	private final String value;

	public VersionAttribute(String label, String value)
	{
		this.label = label;
		this.value = value;
	}

	public String getLabel()
	{
		return label;
	}

	public String getValue()
	{
		return value;
	}
}
