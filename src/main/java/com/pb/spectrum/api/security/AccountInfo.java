/*
 * Immutable, serializable pair of an account name and an email address, with no getters.
 */
package com.pb.spectrum.api.security;

import java.io.Serializable;

public class AccountInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String emailAddress;

	public AccountInfo(String name, String emailAddress)
	{
		this.name = name;
		this.emailAddress = emailAddress;
	}
}
