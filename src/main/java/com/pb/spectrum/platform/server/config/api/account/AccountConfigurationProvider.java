/*
 * Contract for a store of user accounts keyed by username, covering creation, lookup, update,
 * enumeration and password change. Each operation can fail with the checked
 * AccountConfigurationException, so callers must handle store failures.
 */
package com.pb.spectrum.platform.server.config.api.account;

import com.g1.dcg.server.security.UserAccount;

import java.util.Collection;

public interface AccountConfigurationProvider
{
	void addAccount(UserAccount account) throws AccountConfigurationException;

	UserAccount getAccount(String username) throws AccountConfigurationException;

	void updateAccount(UserAccount account) throws AccountConfigurationException;

	Collection<UserAccount> getAccounts() throws AccountConfigurationException;

	void changePassword(String username, String newPassword) throws AccountConfigurationException;
}
