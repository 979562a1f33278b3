package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;

/**
 * A connection parameter of a JDBC driver: the name a connection's option has, and the token (the driver
 * property) its value is given to the driver as.
 */
public class JdbcDriverParameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String token;

	public JdbcDriverParameter(String name, String token)
	{
		this.name = name;
		this.token = token;
	}

	public String getName()
	{
		return name;
	}

	public String getToken()
	{
		return token;
	}
}
