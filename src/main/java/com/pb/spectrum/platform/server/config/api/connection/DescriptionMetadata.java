/*
 * Immutable, serializable wrapper around one description string that is fixed at construction.
 */
package com.pb.spectrum.platform.server.config.api.connection;

import java.io.Serializable;

public class DescriptionMetadata implements Serializable
{
	private final String description;

	public DescriptionMetadata(String description)
	{
		this.description = description;
	}
}
