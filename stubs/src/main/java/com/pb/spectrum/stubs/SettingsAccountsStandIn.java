// Stand-in for the host's sign-in and ACL service: accounts come from the setting "accounts" (user=password,...).
package com.pb.spectrum.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.ProductSecurityRole;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.account.FailedLoginConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;

/**
 * Keeps the accounts named in the settings ("user=password,user2=pw2", all enabled, no roles until given) in
 * memory, counts failed logins per user (a success resets the count) and keeps the roles added. It records no
 * grants: the accounts of the settings are the server's administrators and hold every permission; anyone else
 * holds none.
 */
public class SettingsAccountsStandIn implements AccountConfigurationProvider, AclConfigurationProvider,
		FailedLoginConfigurationProvider
{
	private final Map<String, UserAccount> accounts = new ConcurrentHashMap<String, UserAccount>();
	private final Map<String, Integer> failedLogins = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Boolean> roles = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>());

	public void setAccounts(String settings)
	{
		accounts.clear();
		if (settings == null)
		{
			return;
		}
		for (String entry : settings.split(","))
		{
			int equals = entry.indexOf('=');
			if (equals > 0)
			{
				String name = entry.substring(0, equals).trim();
				accounts.put(name, new UserAccount(name, entry.substring(equals + 1).trim(), null, null, true, null));
			}
		}
	}

	public int getFailedLoginCount(String username)
	{
		Integer count = failedLogins.get(username);
		return count != null ? count : 0;
	}

	@Override
	public void addAccount(UserAccount account) throws AccountConfigurationException
	{
		if (accounts.putIfAbsent(account.getName(), account) != null)
		{
			throw new AccountConfigurationException();
		}
	}

	@Override
	public UserAccount getAccount(String username)
	{
		return username != null ? accounts.get(username) : null;
	}

	@Override
	public void updateAccount(UserAccount account) throws AccountConfigurationException
	{
		if (accounts.replace(account.getName(), account) == null)
		{
			throw new AccountConfigurationException();
		}
	}

	@Override
	public Collection<UserAccount> getAccounts()
	{
		return new ArrayList<UserAccount>(accounts.values());
	}

	@Override
	public void changePassword(String username, String newPassword) throws AccountConfigurationException
	{
		UserAccount account = getAccount(username);
		if (account == null)
		{
			throw new AccountConfigurationException();
		}
		accounts.put(username, new UserAccount(username, newPassword, account.getDescription(),
				account.getEmailAddress(), account.isEnabled(), account.getRoles()));
	}

	@Override
	public void loginSucceeded(String username)
	{
		if (username != null)
		{
			failedLogins.remove(username);
		}
	}

	@Override
	public void loginFailed(String username)
	{
		if (username != null)
		{
			failedLogins.merge(username, 1, Integer::sum);
		}
	}

	@Override
	public void addRole(ProductSecurityRole role, boolean readOnly)
	{
		roles.put(role.getName(), readOnly);
	}

	@Override
	public Collection<String> listRoles()
	{
		synchronized (roles)
		{
			Set<String> names = new LinkedHashSet<String>(roles.keySet());
			for (UserAccount account : accounts.values())
			{
				names.addAll(account.getRoles());
			}
			return names;
		}
	}

	@Override
	public boolean isRoleReadOnly(String role)
	{
		return Boolean.TRUE.equals(roles.get(role));
	}

	@Override
	public boolean hasPermission(String user, String aceName, int mask)
	{
		return user != null && accounts.containsKey(user);
	}

	@Override
	public void registerType(String typeName, int permissions, boolean readOnly)
	{
	}

	@Override
	public void unregisterType(String typeName)
	{
	}

	@Override
	public void createAce(String aceName, String typeName, String dependsOn, boolean acceptChildren)
	{
	}

	@Override
	public void updateParent(String aceName, String typeName, String dependsOn)
	{
	}

	@Override
	public void deleteAce(String aceName, String typeName)
	{
	}

	@Override
	public void renameAce(String aceName, String newAceName, String typeName)
	{
	}

	@Override
	public void copyAce(String typeName, String originalAceName, String newAceName, String dependentOnAceName)
	{
	}
}
