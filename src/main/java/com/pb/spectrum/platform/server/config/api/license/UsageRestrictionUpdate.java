/*
 * A RestrictionUpdate that also carries a usage count for a usage restriction.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.Date;

public class UsageRestrictionUpdate extends RestrictionUpdate
{
	private static final long serialVersionUID = 1L;

	/**
	 * The count sent with this update; it is set once in the constructor.
	 */
	private final long usages;

	public UsageRestrictionUpdate(String restrictionId, Date lastAppliedDate, long usages)
	{
		super(restrictionId, lastAppliedDate);
		this.usages = usages;
	}
}
