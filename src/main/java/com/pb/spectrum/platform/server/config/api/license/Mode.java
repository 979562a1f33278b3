/*
 * A named license mode that holds an ordered list of restrictions.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Mode
{
	private final String name;
	private final List<Restriction> restrictions = new ArrayList<>();

	public Mode(String name, Collection<Restriction> restrictions)
	{
		this.name = name;
		if (restrictions != null)
		{
			// Copies the given restrictions, so later changes to the caller's collection are not
			// seen; null leaves the list empty.
			this.restrictions.addAll(restrictions);
		}
	}

	public String getName()
	{
		return name;
	}

	public List<Restriction> getRestrictions()
	{
		// The view is read-only but still shows the internal list.
		return Collections.unmodifiableList(restrictions);
	}
}
