/*
 * Told by SecurityHelper.login after each attempt, with the username as given, possibly null.
 */
package com.g1.dcg.server.security;

public interface LoginListener
{
	void loginSucceeded(String username);

	void loginFailed(String username);
}
