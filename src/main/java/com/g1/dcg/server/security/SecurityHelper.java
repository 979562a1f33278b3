package com.g1.dcg.server.security;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Signs users in and out of the current thread. Accounts and passwords come from the account configuration
 * provider; with none set, or for an unknown user, a disabled account or a wrong password, login is refused. Each
 * login gets a fresh token; the system token, made at start, authenticates the calls between nodes.
 */
public class SecurityHelper implements LoginMonitor
{
	private static final Logger logger = LoggerFactory.getLogger(SecurityHelper.class);

	private static volatile SecurityHelper instance;

	private final String systemToken = newToken();
	private final List<LoginListener> loginListeners = new CopyOnWriteArrayList<LoginListener>();
	private AccountConfigurationProvider accountConfigurationProvider;

	public SecurityHelper()
	{
		instance = this;
	}

	/**
	 * @return the helper the server created (one with no accounts when none was)
	 */
	public static SecurityHelper getInstance()
	{
		SecurityHelper helper = instance;
		if (helper == null)
		{
			synchronized (SecurityHelper.class)
			{
				if (instance == null)
				{
					instance = new SecurityHelper();
				}
				helper = instance;
			}
		}
		return helper;
	}

	public void setAccountConfigurationProvider(AccountConfigurationProvider accountConfigurationProvider)
	{
		this.accountConfigurationProvider = accountConfigurationProvider;
	}

	@Override
	public void registerListener(LoginListener listener)
	{
		if (listener != null)
		{
			loginListeners.add(listener);
		}
	}

	/**
	 * Checks the user's password and signs the user in on this thread.
	 *
	 * @param service whether the login is made for a single service request
	 * @throws AuthenticationException if the account is unknown or disabled or the password is wrong
	 */
	public void login(String username, String password, boolean service)
	{
		UserAccount account = null;
		if (username != null && accountConfigurationProvider != null)
		{
			try
			{
				account = accountConfigurationProvider.getAccount(username);
			}
			catch (AccountConfigurationException e)
			{
				logger.warn("Unable to read the account of " + username, e);
			}
		}
		if (account == null || !account.isEnabled() || !matches(account.getPassword(), password))
		{
			logger.debug("Login refused for {}", username);
			for (LoginListener listener : loginListeners)
			{
				listener.loginFailed(username);
			}
			throw new AuthenticationException("Invalid username or password");
		}
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		for (String role : account.getRoles())
		{
			authorities.add(new SimpleGrantedAuthority(role));
		}
		setAuthentication(token(account.getName(), newToken(), authorities));
		logger.debug("{} logged in{}", username, service ? " for a service request" : "");
		for (LoginListener listener : loginListeners)
		{
			listener.loginSucceeded(username);
		}
	}

	/**
	 * Gives the system token to a client of another node.
	 */
	public void authenticateAsSystem(Object client)
	{
		if (client instanceof TokenAuthenticated)
		{
			((TokenAuthenticated) client).setAuthenticationToken(systemToken);
		}
		else
		{
			logger.warn("Cannot pass the system token to {}", client);
		}
	}

	public void logout()
	{
		SecurityContextHolder.clearContext();
	}

	public boolean isLoggedIn()
	{
		Authentication authentication = getAuthentication();
		return authentication != null && authentication.isAuthenticated();
	}

	public boolean isAnonymousLogin()
	{
		return getAuthentication() instanceof AnonymousAuthenticationToken;
	}

	public String getLoggedInUsername()
	{
		Authentication authentication = getAuthentication();
		return authentication != null ? authentication.getName() : null;
	}

	public String getLoggedInToken()
	{
		Authentication authentication = getAuthentication();
		if (authentication != null && authentication.getDetails() instanceof String)
		{
			return (String) authentication.getDetails();
		}
		return null;
	}

	public String getSystemToken()
	{
		return systemToken;
	}

	public Authentication getAuthentication()
	{
		return SecurityContextHolder.getContext().getAuthentication();
	}

	public void setAuthentication(Authentication authentication)
	{
		if (authentication == null)
		{
			SecurityContextHolder.clearContext();
		}
		else
		{
			SecurityContext context = SecurityContextHolder.createEmptyContext();
			context.setAuthentication(authentication);
			SecurityContextHolder.setContext(context);
		}
	}

	private static Authentication token(String username, String token, List<GrantedAuthority> authorities)
	{
		AbstractAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(username, null, authorities);
		authentication.setDetails(token);
		return authentication;
	}

	private static boolean matches(String expected, String given)
	{
		if (expected == null || given == null)
		{
			return false;
		}
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
	}

	private static String newToken()
	{
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
