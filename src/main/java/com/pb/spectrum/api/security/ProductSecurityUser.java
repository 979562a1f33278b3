/*
 * Serializable user record: name, password, description, email address and role names, fixed at
 * construction.
 */
package com.pb.spectrum.api.security;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProductSecurityUser implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String password;
	private final String description;
	private final String emailAddress;
	private final Set<String> roles;

	public ProductSecurityUser(String name, String password, String description, String emailAddress,
			Set<String> roles)
	{
		this.name = name;
		this.password = password;
		this.description = description;
		this.emailAddress = emailAddress;
		// Copies the roles into a LinkedHashSet, keeping their order and dropping duplicates; null
		// becomes an empty set.
		this.roles = roles == null ? new LinkedHashSet<>() : new LinkedHashSet<>(roles);
	}

	public String getName()
	{
		return name;
	}

	public String getPassword()
	{
		return password;
	}

	public String getDescription()
	{
		return description;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	/**
	 * Returns the user's own set, so changes to it change the user.
	 */
	public Set<String> getRoles()
	{
		return roles;
	}
}
