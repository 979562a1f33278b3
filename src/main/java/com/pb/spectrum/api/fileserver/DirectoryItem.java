/*
 * Immutable, serializable entry of a directory listing: its name, whether it is a directory, its
 * size and last-modified value, fixed at construction.
 */
package com.pb.spectrum.api.fileserver;

import java.io.Serializable;

/**
 * An entry of a browsed directory.
 */
public class DirectoryItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final boolean directory;
	private final long size;
	private final long lastModified;

	public DirectoryItem(String name, boolean directory, long size, long lastModified)
	{
		this.name = name;
		this.directory = directory;
		this.size = size;
		this.lastModified = lastModified;
	}

	/**
	 * Only the name can be read back; the other fields still travel with serialization.
	 */
	public String getName()
	{
		return name;
	}
}
