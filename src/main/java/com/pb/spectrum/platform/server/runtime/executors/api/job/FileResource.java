package com.pb.spectrum.platform.server.runtime.executors.api.job;

import java.io.Serializable;

/**
 * A file on the client's side that a job reads or writes through an {@code esclient:<id>} stream.
 */
public class FileResource implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String path;
	private final boolean input;
	private final boolean append;

	public FileResource(String id, String path, boolean input, boolean append)
	{
		this.id = id;
		this.path = path;
		this.input = input;
		this.append = append;
	}

	@Override
	public String toString()
	{
		return "FileResource [id=" + id + ", path=" + path + ", input=" + input + ", append=" + append + "]";
	}
}
