/*
 * A serializable message that names a restriction by id and carries its last-applied date.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.Date;

public class RestrictionUpdate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String restrictionId;
	private final Date lastAppliedDate;

	/**
	 * Stores both values as given; the Date is not copied.
	 */
	public RestrictionUpdate(String restrictionId, Date lastAppliedDate)
	{
		this.restrictionId = restrictionId;
		this.lastAppliedDate = lastAppliedDate;
	}

	public String getRestrictionId()
	{
		return restrictionId;
	}
}
