/*
 * An account as SecurityHelper.login reads it: a disabled account is refused, the stored password
 * is compared, and each role becomes a granted authority.
 */
package com.g1.dcg.server.security;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class UserAccount implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * Compared with the given password as UTF-8 bytes; when it is null, every login is refused.
	 */
	private final String password;
	private final String description;
	private final String emailAddress;
	private final boolean enabled;
	/**
	 * Not final, unlike the other fields, because setRoles replaces it; it is never null after
	 * construction.
	 */
	private Set<String> roles;

	public UserAccount(String name, String password, String description, String emailAddress, boolean enabled,
			Set<String> roles)
	{
		this.name = name;
		this.password = password;
		this.description = description;
		this.emailAddress = emailAddress;
		this.enabled = enabled;
		setRoles(roles);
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

	public boolean isEnabled()
	{
		return enabled;
	}

	public Set<String> getRoles()
	{
		return roles;
	}

	public void setRoles(Set<String> roles)
	{
		// Copies into a new insertion-ordered set, so later changes to the caller's set do not
		// reach the account; null becomes an empty set.
		this.roles = roles != null ? new LinkedHashSet<String>(roles) : new LinkedHashSet<String>();
	}
}
