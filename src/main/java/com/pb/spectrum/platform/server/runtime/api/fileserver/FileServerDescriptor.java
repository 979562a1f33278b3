/*
 * Describes a file server by name, label and an internal flag, all set once in the constructor;
 * only the flag has a getter.
 */
package com.pb.spectrum.platform.server.runtime.api.fileserver;

import java.io.Serializable;

public class FileServerDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String label;
	private final boolean internal;

	public FileServerDescriptor(String name, String label, boolean internal)
	{
		this.name = name;
		this.label = label;
		this.internal = internal;
	}

	public boolean isInternal()
	{
		return internal;
	}
}
