package com.g1.dcg.server.security;

/**
 * A client of another node that sends the bearer token it is given with its requests.
 */
public interface TokenAuthenticated
{
	void setAuthenticationToken(String token);
}
