/*
 * Immutable, serializable pair of a connection name and a URL string, of which only the URL has a
 * getter.
 */
package com.pb.spectrum.api.fileserver;

import java.io.Serializable;

public class FileServerMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String url;

	public FileServerMetadata(String name, String url)
	{
		this.name = name;
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}
}
