/*
 * Receives the outcome of each login attempt, reported per username.
 */
package com.pb.spectrum.platform.server.config.api.account;

public interface FailedLoginConfigurationProvider
{
	void loginSucceeded(String username);

	void loginFailed(String username);
}
