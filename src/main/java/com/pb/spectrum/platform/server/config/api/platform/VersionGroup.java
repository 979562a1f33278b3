/*
 * Pairs a label with a list of VersionInfo entries. The list reference is kept as given, not
 * copied.
 */
package com.pb.spectrum.platform.server.config.api.platform;

import com.g1.dcg.component.VersionInfo;

import java.io.Serializable;
import java.util.List;

public class VersionGroup implements Serializable
{
	private final String label;
	private final List<VersionInfo> versionInfo;

	public VersionGroup(String label, List<VersionInfo> versionInfo)
	{
		this.label = label;
		this.versionInfo = versionInfo;
	}
}
