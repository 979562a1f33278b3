package com.g1.dcg.server.security;

/**
 * Tells its listeners about each login attempt.
 */
public interface LoginMonitor
{
	void registerListener(LoginListener listener);
}
