package com.pb.spectrum.platform.server.common.security.acl;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers permission and role questions from the ACL and account providers, for a given user or the logged-in one.
 * A permission is asked on an ACE: an ACL type as a whole, or an item of it, named "&lt;type&gt;.&lt;id&gt;".
 */
public class AclSecurityHelper
{
	private static final Logger logger = LoggerFactory.getLogger(AclSecurityHelper.class);

	private AclConfigurationProvider aclConfigurationProvider;
	private AccountConfigurationProvider accountConfigurationProvider;
	private SecurityHelper securityHelper;

	public void setAclConfigurationProvider(AclConfigurationProvider aclConfigurationProvider)
	{
		this.aclConfigurationProvider = aclConfigurationProvider;
	}

	public void setAccountConfigurationProvider(AccountConfigurationProvider accountConfigurationProvider)
	{
		this.accountConfigurationProvider = accountConfigurationProvider;
	}

	public void setSecurityHelper(SecurityHelper securityHelper)
	{
		this.securityHelper = securityHelper;
	}

	/**
	 * Whether the user (the logged-in one when null) holds the permission on the ACE.
	 */
	public boolean hasPermission(String user, String aceId, ProductSecurityPermission permission)
	{
		String username = user != null ? user : currentUser();
		if (username == null || aceId == null || permission == null)
		{
			return false;
		}
		return aclConfigurationProvider.hasPermission(username, aceId, permission.getMask());
	}

	public boolean hasAnyRole(String... roles)
	{
		String username = currentUser();
		if (username == null || roles == null)
		{
			return false;
		}
		try
		{
			UserAccount account = accountConfigurationProvider.getAccount(username);
			if (account == null || account.getRoles() == null)
			{
				return false;
			}
			for (String role : roles)
			{
				if (account.getRoles().contains(role))
				{
					return true;
				}
			}
			return false;
		}
		catch (AccountConfigurationException e)
		{
			logger.warn("Unable to read the roles of " + username, e);
			return false;
		}
	}

	/**
	 * Removes from the collection the items the logged-in user lacks the permission on.
	 */
	public void filterCollection(Collection<?> itemsToCheck, String objectType, ProductSecurityPermission permission,
			IdRetrievalStrategy retrievalStrategy)
	{
		if (itemsToCheck == null)
		{
			return;
		}
		String username = currentUser();
		for (Iterator<?> it = itemsToCheck.iterator(); it.hasNext();)
		{
			Object item = it.next();
			Serializable id = retrievalStrategy != null ? retrievalStrategy.getId(item) : (Serializable) item;
			if (!hasPermission(username, objectType + "." + id, permission))
			{
				it.remove();
			}
		}
	}

	private String currentUser()
	{
		SecurityHelper helper = securityHelper != null ? securityHelper : SecurityHelper.getInstance();
		return helper != null && helper.isLoggedIn() ? helper.getLoggedInUsername() : null;
	}
}
