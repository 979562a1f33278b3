/*
 * Unchecked exception that SecurityHelper.login throws when it refuses a login.
 */
package com.g1.dcg.server.security;

public class AuthenticationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message)
	{
		super(message);
	}
}
