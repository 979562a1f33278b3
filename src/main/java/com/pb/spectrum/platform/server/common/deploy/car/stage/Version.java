package com.pb.spectrum.platform.server.common.deploy.car.stage;

import java.io.Serializable;

/**
 * The version of a stage or of the module that holds it, as written (e.g. "1.2.0").
 */
public class Version implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String value;

	public Version(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
