/*
 * Immutable, serializable holder of a role name.
 */
package com.pb.spectrum.api.security;

import java.io.Serializable;

public class ProductSecurityRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	public ProductSecurityRole(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
