package com.pb.spectrum.platform.server.common;

import java.io.Serializable;

/**
 * The prefix that names the stages and channels of a nested flow: empty at the top level, and
 * "label1.label2." inside the subflows labelled label1, then label2.
 */
public class Namespace implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String prefix;

	public Namespace()
	{
		this("");
	}

	private Namespace(String prefix)
	{
		this.prefix = prefix;
	}

	public Namespace append(String label)
	{
		return new Namespace(prefix + label + ".");
	}

	@Override
	public String toString()
	{
		return prefix;
	}
}
